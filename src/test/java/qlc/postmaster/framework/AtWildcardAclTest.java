package qlc.postmaster.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AtWildcardAclTest {

    @Test
    public void atPatternMatchesEveryMailboxOfTheDomain() {
        AtWildcardAcl acl = new AtWildcardAcl();
        acl.addPattern("@example.com");

        assertTrue(acl.check("bob@example.com"));
        assertTrue(acl.check("alice@example.com"));
        assertFalse(acl.check("bob@example.org"));
        assertFalse(acl.check("example.com@elsewhere.net"));
    }

    @Test
    public void removedPatternNoLongerMatches() {
        AtWildcardAclAlt acl = new AtWildcardAclAlt();
        acl.addPattern("@spam.net");
        acl.addPattern("*.bulk.org");
        assertTrue(acl.check("x@spam.net"));
        assertTrue(acl.check("mail.bulk.org"));

        acl.removePattern("@spam.net");

        assertFalse(acl.check("x@spam.net"));
        assertTrue(acl.check("mail.bulk.org"));
    }

    @Test
    public void emptyListMatchesNothing() {
        assertFalse(new AtWildcardAcl().check("bob@example.com"));
    }
}
