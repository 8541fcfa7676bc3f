package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ListComparatorsTest {

    @Test
    public void comparatorOrdersNamesIgnoringCase() {
        ArrayList list = new ArrayList(Arrays.asList(new String[] {"carl@localhost", "Anna@localhost", "bert@localhost"}));
        Collections.sort(list, new UserNameComparator(null));
        assertEquals(Arrays.asList(new String[] {"Anna@localhost", "bert@localhost", "carl@localhost"}), list);
    }
}
