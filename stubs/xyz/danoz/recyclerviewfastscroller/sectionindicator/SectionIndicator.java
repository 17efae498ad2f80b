// Stands in for xyz.danoz:recyclerviewfastscroller (not on Maven Central): what a fast scroller
// tells the indicator of the section under its handle.
package xyz.danoz.recyclerviewfastscroller.sectionindicator;

public interface SectionIndicator<T> {

    void setY(float y);

    void setSection(T section);
}
