/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.elements;

import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;

import java.io.File;

/** A file and its mime type. */
public class Asset extends Element
{
    private String _mime;
    private File   _file;
    private String _description;
    private String _fileAlias;

    public Asset() {}

    public Asset(final String mime, final File file, final String description)
    {
        update(mime, file).setDescription(description);
    }

    public Asset update(final String mime, final File file)
    {
        _mime = mime;
        _file = file;
        return this;
    }

    public Asset setDescription(final String description) {_description = description; return this;}

    public Asset setFileAlias(final String fileAlias) {_fileAlias = fileAlias; return this;}

    public String getMime() {return _mime;}

    public File getFile() {return _file;}

    /** This asset as JSON; the argument is the serializer's mime sub-type and unused here. */
    public StringMimeType to(final String format) {return ConfigSerializer.Default.elementToString(this);}
}
