/* Stand-in for Xuggler's MediaListenerAdapter (not served here). */
package com.xuggle.mediatool;

public class MediaListenerAdapter implements IMediaListener {}
