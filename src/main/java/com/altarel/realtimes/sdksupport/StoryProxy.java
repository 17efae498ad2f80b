/*
 * Holds a story's identifier, title and auto-date flag, story type, generation type, template name
 * and title, scene and media-item lists and theme, and serializes them in layers tagged with a
 * version int. toBytes and the byte-array constructor call the private writeObject and readObject
 * directly; Java serialization invokes these same methods when a StoryProxy is nested in another
 * stream. Writing emits version 5 with every layer, and reading uses the stored version to decide
 * how many layers to consume.
 */
package com.altarel.realtimes.sdksupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import app.media4.SerializationUtils;

public class StoryProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mIdentifier;
    private String mTitle;
    private boolean mTitleIsAutoDateBased;
    private int mStoryType;
    private List<SceneProxy> mScenes;
    private List<MediaItemProxy> mMediaItems;
    private ThemeProxy mTheme;
    private int generationType;
    private String templateName;
    private String templateTitle;

    /**
     * Used by the byte-array constructor, which then fills the fields from the stream.
     */
    private StoryProxy() {}

    /**
     * templateTitle is not taken here; it stays null until setTemplateTitle is called.
     */
    public StoryProxy(String identifier, ThemeProxy theme, String title, boolean titleIsAutoDateBased,
                      int storyType, int generationType, String templateName, List<SceneProxy> scenes,
                      List<MediaItemProxy> mediaItems) {
        mIdentifier = identifier;
        mTitle = title;
        mTitleIsAutoDateBased = titleIsAutoDateBased;
        mStoryType = storyType;
        this.generationType = generationType;
        this.templateName = templateName;
        mScenes = scenes;
        mMediaItems = mediaItems;
        mTheme = theme;
    }

    public int getGenerationType() {
        return generationType;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public List<MediaItemProxy> getMediaItems() {
        return mMediaItems;
    }

    public List<SceneProxy> getScenes() {
        return mScenes;
    }

    public int getStoryType() {
        return mStoryType;
    }

    public String getTemplateName() {
        return templateName;
    }

    public boolean isTitleAutoDateBased() {
        return mTitleIsAutoDateBased;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public ThemeProxy getTheme() {
        return mTheme;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Calling writeObject directly, not objectStream.writeObject(this), leaves the bytes as the
     * stream header, the version int and the fields with no class descriptor, so the
     * StoryProxy(byte[]) constructor is what reads them back. Closing objectStream flushes its
     * buffer into outputStream, whose own close has no effect, before the array is taken.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectStream;

        objectStream = new ObjectOutputStream(outputStream);
        writeObject(objectStream);

        outputStream.close();
        objectStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Mirrors toBytes: the ObjectInputStream constructor consumes the header, then readObject
     * fills this instance. The data must therefore come from toBytes rather than from a plain
     * ObjectOutputStream.writeObject of a StoryProxy.
     */
    public StoryProxy(byte[] data) throws ClassNotFoundException, IOException {
        this();
        ObjectInputStream objInputStream = new ObjectInputStream(new ByteArrayInputStream(data));
        readObject(objInputStream);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Version 1 reads the core fields, 2 adds the title flag, 3 the generation type, 4 the
        // template name, and 5 or any other value reads every layer. A version-3 stream leaves
        // templateName and templateTitle null.
        final int version = in.readInt();
        switch (version) {
            case 1:
                readCoreFields(in);
                break;
            case 2:
                readTitleFlag(in);
                break;
            case 3:
                readGenerationType(in);
                break;
            case 4:
                readTemplateName(in);
                break;
            default:
                readTemplateTitle(in);
        }
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeInt(5); /* version number */
        writeTemplateTitle(out);
    }

    private void readCoreFields(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        mIdentifier = SerializationUtils.readNullableString(in);
        mTitle = SerializationUtils.readNullableString(in);
        mStoryType = in.readInt();
        //noinspection unchecked
        mScenes = (List<SceneProxy>) in.readObject();
        //noinspection unchecked
        mMediaItems = (List<MediaItemProxy>) in.readObject();
        mTheme = (ThemeProxy) in.readObject();
    }

    private void readTitleFlag(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        readCoreFields(in);
        mTitleIsAutoDateBased = in.readBoolean();
    }

    private void readGenerationType(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        readTitleFlag(in);
        generationType = in.readInt();
    }

    private void readTemplateName(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        readGenerationType(in);
        // Template strings go through writeObject/readObject rather than the nullable-string
        // helpers; the two encodings differ, so each read must match its write.
        templateName = (String) in.readObject();
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    private void readTemplateTitle(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        readTemplateName(in);
        templateTitle = (String) in.readObject();
    }

    private void writeCoreFields(final ObjectOutputStream out) throws IOException {
        SerializationUtils.writeNullableString(out, mIdentifier);
        SerializationUtils.writeNullableString(out, mTitle);
        out.writeInt(mStoryType);
        // The lists and theme are written as whole object graphs, so every element must be
        // serializable; readCoreFields casts them back without element checks.
        out.writeObject(mScenes);
        out.writeObject(mMediaItems);
        out.writeObject(mTheme);
    }

    private void writeTitleFlag(final ObjectOutputStream out) throws IOException {
        writeCoreFields(out);
        out.writeBoolean(mTitleIsAutoDateBased);
    }

    private void writeGenerationType(final ObjectOutputStream out) throws IOException {
        writeTitleFlag(out);
        out.writeInt(generationType);
    }

    private void writeTemplateName(final ObjectOutputStream out) throws IOException {
        writeGenerationType(out);
        out.writeObject(templateName);
    }

    private void writeTemplateTitle(final ObjectOutputStream out) throws IOException {
        writeTemplateName(out);
        out.writeObject(templateTitle);
    }
}
