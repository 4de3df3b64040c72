/*
 * Tests VKCProcess by running shell commands. Each test checks the exit code and the captured
 * stdout or stderr, or the -1 result and error text when a timeout ends the command.
 * executeAndWait and executeAndWaitWithTimeout are checked on the same cases, and close is called
 * after each run.
 */
package vkc.misc;

import static org.junit.Assert.*;

import org.junit.Test;

public class VKCProcessTest {

    @Test
    public void runsCommandAndCollectsOutputAndExitCode() {
        // The command writes one line to each stream and exits with 3, so the two outputs and the
        // exit code can be checked separately.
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
        int length = 30;
        VKCProcess p = new VKCProcess(new String[] {"sleep", "" + length}, null, null);
        long start = System.currentTimeMillis();
        // A 2 second limit on a 30 second sleep must give -1, and the elapsed time must stay under
        // 10 seconds.
        assertEquals(-1, p.executeAndWaitWithTimeout(2));
        assertTrue(System.currentTimeMillis() - start < length * 1000 / 3);
        assertTrue(p.error.indexOf("timed out") >= 0);
        p.close();

        // A zero timeout gives -1 even for a command that succeeds at once.
        assertEquals(-1, new VKCProcess(new String[] {"true"}, null, null).executeAndWaitWithTimeout(0));
    }

    @Test
    public void returnsAllOfALargeErrorOutput() {
        StringBuffer expected = new StringBuffer();
        for (int i = 1; i <= 40000; i++) {
            expected.append(i).append("\n");
        }
        // Writes the 40000 lines, about 229 KB, to stderr only. Both wait methods must return
        // every byte of it.
        String[] command = new String[] {"sh", "-c", "seq 1 40000 >&2"};
        VKCProcess p = new VKCProcess(command, null, null);
        assertEquals(0, p.executeAndWait());
        assertEquals(expected.toString(), p.stderr.toString());
        p.close();

        p = new VKCProcess(command, null, null);
        assertEquals(0, p.executeAndWaitWithTimeout(60));
        assertEquals(expected.toString(), p.stderr.toString());
        p.close();
    }
}
