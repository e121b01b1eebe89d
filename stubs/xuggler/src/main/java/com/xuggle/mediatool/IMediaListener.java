/* Stand-in for Xuggler's IMediaListener (not served here): the project registers none of its events. */
package com.xuggle.mediatool;

public interface IMediaListener {}
