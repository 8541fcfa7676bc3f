package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.junit.Test;

public class ListComparatorsTest {

    private void assertOrders(Comparator comparator) {
        ArrayList list = new ArrayList(Arrays.asList(new String[] {"carl@localhost", "Anna@localhost", "bert@localhost"}));
        Collections.sort(list, comparator);
        assertEquals(Arrays.asList(new String[] {"Anna@localhost", "bert@localhost", "carl@localhost"}), list);
    }

    @Test
    public void eachComparatorOrdersItsNamesIgnoringCase() {
        UserAliasServlet alias = null;
        UsersAccountsServlet accounts = null;
        UsersRegularServlet regular = null;
        ReportsStatsServlet reports = null;
        assertOrders(new AliasOrderComparator(alias));
        assertOrders(new AliasOrderComparator(reports));
        assertOrders(new AliasSortComparator(alias));
        assertOrders(new RecipientOrderComparator(alias));
        assertOrders(new AccountSortComparator(accounts));
        assertOrders(new AccountOrderComparator(accounts));
        assertOrders(new RecipientSortComparator(accounts));
        assertOrders(new SearchOrderComparator(reports));
        assertOrders(new UserNameComparator(regular));
        assertOrders(new BlacklistComparator(regular));
        assertOrders(new EntryNameComparator(regular));
    }
}
