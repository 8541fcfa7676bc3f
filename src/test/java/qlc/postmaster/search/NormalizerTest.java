package qlc.postmaster.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NormalizerTest
{
    @Test
    public void normalizeBuildsThePhoneticKeys()
    {
        Normalizer n = new Normalizer();
        assertEquals("SMT", n.normalize("Smith"));
        assertEquals("SMT", n.normalize("smith"));
        assertEquals("EBRSLT", n.normalize("Aebersold"));
        assertEquals("PLP", n.normalize("Philip"));
        assertEquals("SFR", n.normalize("Xavier"));
    }

    @Test
    public void normalizeOfEmptyTextIsAnEmptyKey()
    {
        assertEquals("", new Normalizer().normalize(""));
    }
}
