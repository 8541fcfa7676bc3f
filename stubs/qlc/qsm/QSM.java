// Stand-in for the QSM host's main class qlc.qsm.QSM (splash screen and working files); not part of PostMaster.
package qlc.qsm;

import java.io.File;

public class QSM {
    /** The host's working-data file in the working directory. */
    public static WorkData wd = new WorkData(new File(System.getProperty("user.dir")), "qsm.wd");

    /** The footer line of the start-up splash; no splash window here, so it goes to the console. */
    public static void setSplashFooter(String text) {
        System.out.println(text);
    }

    /** The host's working-data file and the files beside it. */
    public static class WorkData {
        private File dir;
        private File file;

        public WorkData(File dir, String name) {
            this.dir = dir;
            this.file = new File(dir, name);
        }

        /** Deletes a file of the given name beside the working-data file. */
        public boolean delFile(String name) {
            return new File(dir, name).delete();
        }

        /** Deletes the working-data file itself. */
        public boolean deleteFile() {
            return file.delete();
        }
    }
}
