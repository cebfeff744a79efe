/*
 * A plain holder of five public strings, set by the constructor without checks, so any of them may
 * be null and callers may change them later.
 */
package net.dravafen.papertrell.utils;

import java.io.Serializable;

/**
 * What FF01 needs to build a structured-content page: the data id, its unique id, the caption,
 * the Mustache template path and the data source file. Passed as the "structureContentExtra"
 * bundle value.
 */
public class StructureContentData implements Serializable {

    /**
     * Fixed, so the serialized form does not depend on a computed default identifier.
     */
    private static final long serialVersionUID = 1L;

    public String dataID;
    public String guId;
    public String caption;
    public String templatePath;
    public String dataSrc;

    public StructureContentData(String dataID, String guId, String caption, String templatePath, String dataSrc) {
        this.dataID = dataID;
        this.guId = guId;
        this.caption = caption;
        this.templatePath = templatePath;
        this.dataSrc = dataSrc;
    }
}
