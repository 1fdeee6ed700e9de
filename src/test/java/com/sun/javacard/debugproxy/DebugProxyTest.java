/*
 * Checks the debug proxy's command line by running its Main in a child JVM and reading exit
 * status, stdout and stderr, and runs one full debugging session through the proxy. In that
 * session a separate JVM runs the target compiled with -g:none under the JDWP agent, and the proxy
 * is started in this JVM between that agent and a JDI debugger. The debugger then sets breakpoints
 * and steps using the line table and local variables of a -g compile of the same source. Another
 * test packs -g classes into a jar, runs DebugInfo on it and reads back the serialized map.
 * compile, freePort, step and stop are helpers shared by these tests.
 */
package com.sun.javacard.debugproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;
import com.sun.javacard.debugproxy.classparser.ClassManager;
import com.sun.javacard.util.ZipUtils;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.StepRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugProxyTest {

    private static final String MAIN = "com.sun.javacard.debugproxy.Main";
    /**
     * Relative to the working directory. Breakpoint lines are found by searching this source for
     * exact text, so editing those lines changes what the session test expects.
     */
    private static final File TARGET = new File("stubs/debugtarget/Main.java");

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards; compile and the jar
     * test write only beneath it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpPrintsHeaderAndDebugUsage() throws Exception {
        ChildJvm r = ChildJvm.run(MAIN, "help", "debug");
        assertEquals(0, r.status);
        assertTrue(r.out, r.out.startsWith("Debug proxy between"));
        assertTrue(r.out, r.out.contains("-r, -remote, --remote <host:port>"));
        // Nothing may go to stderr for a known help topic.
        assertEquals("", r.err);
    }

    @Test
    public void optionsFileGivesTheArguments() throws Exception {
        File f = tmp.newFile("args");
        FileWriter w = new FileWriter(f);
        w.write("copyright\n");
        w.close();
        ChildJvm r = ChildJvm.run(MAIN, "help", "-C", f.getPath());
        assertEquals(0, r.status);
        assertTrue(r.out, r.out.contains("Usage: debugproxy copyright"));
    }

    @Test
    public void copyrightPrintsTheNotice() throws Exception {
        ChildJvm r = ChildJvm.run(MAIN, "copyright");
        assertEquals(0, r.status);
        assertTrue(r.out, r.out.contains("Copyright the authors"));
    }

    @Test
    public void toolErrors() throws Exception {
        // With no arguments the exit status is 1 and stderr names the missing sub command.
        ChildJvm r = ChildJvm.run(MAIN);
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("No sub command given"));
        r = ChildJvm.run(MAIN, "attach");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("Unknown sub command: attach"));
        r = ChildJvm.run(MAIN, "debug", "-l", "8000", "-C");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("-C <file>"));
        // an unknown help topic is reported, but help still succeeds
        r = ChildJvm.run(MAIN, "help", "attach");
        assertEquals(0, r.status);
        assertTrue(r.err, r.err.contains("Unknown help topic: attach"));
    }

    @Test
    public void debugRejectsBadOptionsBeforeConnecting() throws Exception {
        // A port that is not a number is rejected with status 1, and the bad value is echoed.
        ChildJvm r = ChildJvm.run(MAIN, "debug", "-l", "80x");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("80x"));
        r = ChildJvm.run(MAIN, "debug", "-x", "1");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("-x"));
        // Applies to the -x run: no Connecting message means the option was rejected before any
        // connection attempt.
        assertTrue(r.out, !r.out.contains("Connecting"));
    }

    /**
     * The target runs from classes without debug information under the JDK agent; source name,
     * line and local variable names come from the -g classes given to the proxy.
     */
    @Test(timeout = 60000)
    public void debuggerThroughProxyStopsAtSourceLine() throws Exception {
        // Two builds of the same source: the target runs the one without debug attributes, and the
        // proxy is handed the other.
        File card = compile("-g:none");
        File dbg = compile("-g");
        // indexOf gives a 0-based list index, so adding 1 yields the 1-based source line; if the
        // text were missing, this would be 0.
        int line = Files.readAllLines(TARGET.toPath()).indexOf("        return next;") + 1;
        int cardPort = freePort();
        int proxyPort = freePort();
        // server=y makes the agent listen on cardPort, and suspend=y keeps Main from running until
        // a debugger resumes it. stderr is merged so the agent's line is read below whichever
        // stream it uses.
        Process target = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:" + cardPort,
                "-cp", card.getPath(), "Main").redirectErrorStream(true).start();
        try {
            // the agent prints one line once it listens
            while (target.getInputStream().read() != '\n') {
            }
            // The debugger attaches only after execute returns 0. The proxy must therefore already
            // be listening on proxyPort, forwarding to the agent on cardPort and taking line and
            // variable data from the folder given with -c.
            assertEquals(0, Main.execute(new String[] {"debug", "--verbose", "-l", "" + proxyPort,
                "-r", "127.0.0.1:" + cardPort, "-c", dbg.getPath()}, true));
            // Picks the socket attaching connector by name; if none matches, ac stays null and the
            // next use of it fails.
            AttachingConnector ac = null;
            for (AttachingConnector c : Bootstrap.virtualMachineManager().attachingConnectors()) {
                if (c.name().equals("com.sun.jdi.SocketAttach")) {
                    ac = c;
                }
            }
            Map<String, Connector.Argument> args = ac.defaultArguments();
            args.get("hostname").setValue("127.0.0.1");
            args.get("port").setValue("" + proxyPort);
            // attach connects to the proxy, not to the target, so every JDWP exchange below passes
            // through it.
            VirtualMachine vm = ac.attach(args);
            // Being told when Counter is prepared lets the breakpoint be placed before any of
            // Counter's code runs.
            ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
            prepare.addClassFilter("Counter");
            prepare.enable();
            // the target stays suspended until the VM start event set is resumed below
            while (true) {
                EventSet events = vm.eventQueue().remove();
                for (Event e : events) {
                    if (e instanceof ClassPrepareEvent) {
                        // The running class has no line table of its own, so these locations come
                        // from the line data the proxy supplies; get(0) fails if the line has no
                        // code.
                        List<Location> at = ((ClassPrepareEvent) e).referenceType().locationsOfLine(line);
                        vm.eventRequestManager().createBreakpointRequest(at.get(0)).enable();
                    } else if (e instanceof BreakpointEvent) {
                        BreakpointEvent b = (BreakpointEvent) e;
                        // The source name, the line and the local named next all come from the
                        // proxy for the same reason.
                        assertEquals("Main.java", b.location().sourceName());
                        assertEquals(line, b.location().lineNumber());
                        assertNotNull(b.thread().frame(0).visibleVariableByName("next"));
                        // step at the call in Main.main enters Counter.add at its first line, next goes to
                        // the next line
                        int call = Files.readAllLines(TARGET.toPath()).indexOf("            total = Counter.add(total, i);") + 1;
                        vm.eventRequestManager().createBreakpointRequest(vm.classesByName("Main").get(0).locationsOfLine(call).get(0)).enable();
                        // resume releases all threads suspended by the first breakpoint; stop
                        // returns at the next breakpoint or step event, which is expected at the
                        // call line.
                        vm.resume();
                        assertEquals(call, stop(vm).lineNumber());
                        Location in = step(vm, b.thread(), StepRequest.STEP_INTO);
                        assertEquals("add", in.method().name());
                        // Counter.add's first line is the one just above return next, so stepping
                        // into the call lands there.
                        assertEquals(line - 1, in.lineNumber());
                        // One STEP_OVER from that first line reaches the return line itself.
                        assertEquals(line, step(vm, b.thread(), StepRequest.STEP_OVER).lineNumber());
                        // dispose detaches the debugger from the proxy while the target is still
                        // suspended.
                        vm.dispose();
                        // the proxy lets the target go when the debugger leaves
                        assertTrue(target.waitFor(20, TimeUnit.SECONDS));
                        return;
                    }
                }
                // Every other event set, starting with the VM start set that holds the suspended
                // target, is resumed so the target advances to its next event.
                events.resume();
            }
        } finally {
            // Runs on every path, so a failed assertion still ends the target process.
            target.destroy();
        }
    }

    /**
     * Steps the thread by source lines with a request like jdb's and gives where it stopped.
     */
    private static Location step(VirtualMachine vm, ThreadReference thread, int depth) throws Exception {
        // STEP_LINE stops at the next source line in this thread; depth chooses into, over or out.
        StepRequest request = vm.eventRequestManager().createStepRequest(thread, StepRequest.STEP_LINE, depth);
        // The count filter makes the request fire once, so no later event comes from it.
        request.addCountFilter(1);
        request.enable();
        vm.resume();
        Location at = stop(vm);
        // Deleting the request after the stop matters because JDI allows only one step request per
        // thread at a time, and the next step call creates another.
        vm.eventRequestManager().deleteEventRequest(request);
        return at;
    }

    /**
     * Waits on the event queue and returns the location of the first locatable event, such as a
     * breakpoint or step. Sets that hold only other events are dropped without being resumed.
     */
    private static Location stop(VirtualMachine vm) throws Exception {
        while (true) {
            for (Event e : vm.eventQueue().remove()) {
                if (e instanceof LocatableEvent) {
                    return ((LocatableEvent) e).location();
                }
            }
        }
    }

    @Test
    public void debugInfoWritesOneEntryPerClass() throws Exception {
        File jar = new File(tmp.getRoot(), "api.jar");
        // The -g classes of the target source are packed into the jar that DebugInfo reads.
        ZipUtils.zip(compile("-g"), jar, true);
        File out = new File(tmp.getRoot(), "debug.info");
        // classMap is static and persists across tests in this JVM, so it is emptied first;
        // otherwise classes parsed earlier would also be written.
        ClassManager.classMap.clear();
        // The arguments are the input jar and the file that receives the serialized map.
        DebugInfo.main(new String[] {jar.getPath(), out.getPath()});
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(out));
        // The unchecked cast relies on the file holding a map from integer keys to ClassInfo; here
        // the keys are 0 and 1.
        Map<Integer, ClassManager.ClassInfo> map = (Map) in.readObject();
        in.close();
        assertEquals(2, map.size());
        // Key order is not relied on: whichever of keys 0 and 1 is named Counter is the one
        // checked.
        ClassManager.ClassInfo counter = map.get(0).name.equals("Counter") ? map.get(0) : map.get(1);
        assertEquals("Main.java", counter.sourceFile);
        assertEquals(20, counter.getMethod("add", "(II)I").lines[1]);
    }

    /**
     * Each call compiles the target into a new temporary folder with the given debug flag. The
     * null streams make javac use the standard ones, and a status of 0 means success.
     */
    private File compile(String debug) throws Exception {
        File dir = tmp.newFolder();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, debug, "-d", dir.getPath(), TARGET.getPath()));
        return dir;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address. The socket is closed
        // before returning so that the agent or the proxy can bind the port.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = s.getLocalPort();
        s.close();
        return port;
    }
}
