package vkc.misc;

import static org.junit.Assert.*;

import org.junit.Test;

public class VKCProcessTest {

    @Test
    public void runsCommandAndCollectsOutputAndExitCode() {
        VKCProcess p = new VKCProcess(new String[] {"sh", "-c", "echo out; echo err >&2; exit 3"}, null, null);
        assertEquals(3, p.executeAndWait());
        assertEquals("out", p.stdout.toString().trim());
        assertEquals("err", p.stderr.toString().trim());
        p.close();

        p = new VKCProcess(new String[] {"sh", "-c", "echo fast"}, null, null);
        assertEquals(0, p.executeAndWaitWithTimeout(20));
        assertEquals("fast", p.stdout.toString().trim());
        p.close();
    }

    @Test
    public void endsCommandThatOutlivesItsTimeout() throws Exception {
        VKCProcess p = new VKCProcess(new String[] {"sh", "-c", "exec >/dev/null 2>&1; sleep 30"}, null, null);
        long start = System.currentTimeMillis();
        assertEquals(-1, p.executeAndWaitWithTimeout(1));
        assertTrue(System.currentTimeMillis() - start < 20000);
        assertTrue(p.error.indexOf("timed out") >= 0);
        p.close();

        assertEquals(-1, new VKCProcess(new String[] {"true"}, null, null).executeAndWaitWithTimeout(0));
    }
}
