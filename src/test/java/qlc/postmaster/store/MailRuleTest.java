package qlc.postmaster.store;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.delivery.TypedRegistry;

public class MailRuleTest {

    private static MailStore store;

    private static MailRule rule;

    /**
     * A fresh install directory and a registry holding the mail store, as
     * PostMasterBootstrap.initialize() leaves it after registering the store.
     */
    @BeforeClass
    public static void registerStore() throws Exception {
        TypedRegistry.installDirectory();
        // accounts look up the statistics in the same registry, so the rule is made first
        rule = new MailRule();
        store = new MailStore();
        store.load();
        Field registry = PostMasterBootstrap.class.getDeclaredField("serviceRegistry");
        registry.setAccessible(true);
        ((HashMap) registry.get(null)).put("", store);
    }

    private static MailRule ruleWithQuota(int quota) {
        rule.setQuota(quota);
        return rule;
    }

    @Test
    public void usageOverTheQuotaIsRefused() {
        assertEquals(3, ruleWithQuota(1000).computeVerdict(1001));
    }

    @Test
    public void usageInTheWarningBandWarns() {
        MailRule rule = ruleWithQuota(1000);
        int limit = 1000 - (1000 * store.getWarningPercent()) / 100;
        assertEquals(2, rule.computeVerdict(limit + 1));
        assertEquals(2, rule.computeVerdict(1000));
    }

    @Test
    public void usageUpToTheWarningLimitIsAccepted() {
        MailRule rule = ruleWithQuota(1000);
        int limit = 1000 - (1000 * store.getWarningPercent()) / 100;
        assertEquals(1, rule.computeVerdict(limit));
        assertEquals(1, rule.computeVerdict(0));
    }
}
