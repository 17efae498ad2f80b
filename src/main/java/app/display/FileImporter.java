/*
 * Contract for importing a file on behalf of a screen, with an overwrite flag.
 */
package app.display;

import java.io.File;

public interface FileImporter {

    void importFile(File correntFile, BaseScreen screen, boolean isOverwrite);
}
