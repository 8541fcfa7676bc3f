/*
 * Accepts a name unless dir joined with name is an existing directory, so files and nonexistent
 * paths both pass.
 */
package postmaster.convert;

import java.io.File;
import java.io.FilenameFilter;

class FileOnlyFilter
        implements FilenameFilter {
    public boolean accept( File dir, String name ) {
        return (!(new File( dir, name )).isDirectory());
    }
}
