package postmaster.ui;

import java.awt.Color;

public class ColorScheme {

    /**
     * The Color lightBlue
     */
    public static Color lightBlue = new Color(0x9FC8F8);

    /**
     * The Color darkBlue
     */
    public static Color darkBlue = new Color(0x446799);

    /**
     * The Color paleBlue
     */
    public static Color paleBlue = new Color(0xAAC9E6);

    /**
     * The Color mediumBlue
     */
    public static Color mediumBlue = new Color(0x5599ED);

} // ColorScheme class
