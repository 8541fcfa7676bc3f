package qlc.postmaster.delivery.filter;

/**
 * Default texts of the gateway sender's reports.
 */
public class PostmasterDefaultStringConstants {

    /** The name of the report written when the send limit is reached. */
    public static String Footer = "";
}
