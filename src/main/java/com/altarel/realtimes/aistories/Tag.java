package com.altarel.realtimes.aistories;

/**
 * Something the host's tagging service recognised in a picture, with how sure it is, in percent.
 */
public class Tag {
    public final String name;
    public final float confidence;

    public Tag(String name, float confidence) {
        this.name = name;
        this.confidence = confidence;
    }
}
