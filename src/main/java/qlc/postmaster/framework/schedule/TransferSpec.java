/*
 * Holds one transfer specification: five integers, a label, an owner name, an optional level with
 * a flag telling whether it is set, and a free note. It can be built from values, parsed from a
 * dash-separated string, or changed field by field through setters, and toSpecString writes the
 * dash-separated form back. TransferManager stores these objects by name in its entries table.
 */
package qlc.postmaster.framework.schedule;

import java.util.NoSuchElementException;

import postmaster.client.PMConf;
import qlc.qsm.util.Utils;

public class TransferSpec {
    private String label;
    private int firstNumber;
    private int secondNumber;
    private int thirdNumber;
    private int fourthNumber;
    private int fifthNumber;
    /**
     * False means level carries no meaning; a spec with no level keeps level 0 and hasLevel false.
     */
    private boolean hasLevel;
    private int level;
    private String ownerName;
    /**
     * The note is never part of the spec string, so it is lost when a spec is written out and
     * parsed again.
     */
    private String note;

    public TransferSpec() {
    }

    public TransferSpec(int action, int execute, int timeType, int debugEnabled, int ifIsWindowsNT, String label, String execFile, int level) {
        this.firstNumber = action;
        this.secondNumber = execute;
        this.thirdNumber = timeType;
        this.fourthNumber = debugEnabled;
        this.fifthNumber = ifIsWindowsNT;
        this.label = label;
        this.ownerName = execFile;
        // Only levels 1 to 5 are kept; a level of 7 leaves hasLevel false and level 0.
        if (level > 0 && level < 6) {
            this.hasLevel = true;
            this.level = level;
        }
    }

    public TransferSpec(String spec) throws RuntimeException {
        String delim;
        delim = "-";
        
        
        // Fields are read by position 1 to 8. For "1-2-3-4-5-daily-admin-2" the numbers are 1 to
        // 5, the label "daily", the owner "admin" and the level 2. A non-numeric value in the
        // first five fields makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        this.firstNumber = Integer.parseInt(Utils.getToken(spec, delim, 1));
        this.secondNumber = Integer.parseInt(Utils.getToken(spec, delim, 2));
        this.thirdNumber = Integer.parseInt(Utils.getToken(spec, delim, 3));
        this.fourthNumber = Integer.parseInt(Utils.getToken(spec, delim, 4));
        this.fifthNumber = Integer.parseInt(Utils.getToken(spec, delim, 5));
        this.label = Utils.getToken(spec, delim, 6);
        this.ownerName = Utils.getToken(spec, delim, 7);
        // The level field is optional: if it is missing or not a number, the exception is
        // swallowed and hasLevel stays false.
        try {
            this.level = Integer.parseInt(Utils.getToken(spec, delim, 8));
            if (TransferManager.debugMode) {
                this.hasLevel = true;
            } else {
                // Outside debugMode any positive level counts as set, with no upper bound of 5 as
                // in the value constructor, so 9 is accepted; in debugMode even 0 or a negative
                // level counts as set.
                if (this.level > 0) {
                    this.hasLevel = true;
                }
            }  
        } catch (NoSuchElementException e) {
        } catch (NumberFormatException e) {
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFirstNumber(int firstNumber) {
        this.firstNumber = firstNumber;
    }

    public void setSecondNumber(int secondNumber) {
        this.secondNumber = secondNumber;
    }

    public void setThirdNumber(int thirdNumber) {
        this.thirdNumber = thirdNumber;
    }

    public void setFourthNumber(int fourthNumber) {
        this.fourthNumber = fourthNumber;
    }

    public void setFifthNumber(int fifthNumber) {
        this.fifthNumber = fifthNumber;
    }

    /**
     * The setters do not keep hasLevel and level in step: setLevel leaves hasLevel as it was.
     */
    public void setHasLevel(boolean hasLevel) {
        this.hasLevel = hasLevel;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLabel() {
        return this.label;
    }

    public int getFirstNumber() {
        return this.firstNumber;
    }

    public int getSecondNumber() {
        return this.secondNumber;
    }

    public int getThirdNumber() {
        return this.thirdNumber;
    }

    public int getFourthNumber() {
        return this.fourthNumber;
    }

    public int getFifthNumber() {
        return this.fifthNumber;
    }

    public boolean isLevelSet() {
        return this.hasLevel;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public int getLevel() {
        return this.level;
    }

    public String getNote() {
        return this.note;
    }

    public String toSpecString() {
        StringBuffer buf;
        buf = new StringBuffer();
        // The level is always written, even when hasLevel is false; numbers 1 to 5, label "a",
        // owner "b" and no level give "1-2-3-4-5-a-b-0", which parses back with hasLevel false
        // outside debugMode. A null label or owner is written as "null".
        String dummy = this.firstNumber + "-" + this.secondNumber + "-" + this.thirdNumber + "-" + this.fourthNumber + "-" + this.fifthNumber + "-" + this.label + "-" + this.ownerName + "-" + this.level;
        
        buf.append(dummy);
        
        dummy = buf.toString();
        
        if(TransferManager.debugMode)
            PMConf.checked = !PMConf.checked;
        
        return buf.toString();
    }
}
