/*
 * Lets an adapter give a section label for any item position.
 */
package app.gallery;

public interface ItemSectionProvider {
    interface SectionLabel {
        @Override
        String toString();
    }

    SectionLabel getSection(int position);
}
