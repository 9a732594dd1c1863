/*
 * Exercises the CallBus singleton through one CallEvent lambda that records evt=firstArg into
 * seen. The first test shows that a handler registered twice is still notified once, that an empty
 * id in an array registration does no harm, that unknown ids are dropped, and that unregistering
 * by id or by handler stops delivery. The second test shows that a handler may unregister itself
 * while being notified without skipping the others under the same id. Because the bus is shared,
 * each test removes its handlers before it ends.
 */
package daltaria.binghan.com.pillowsdk.callbus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

import daltaria.binghan.com.pillowsdk.entity.BaseResponse;

/**
 * Job 13: the message bus.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBusTest {
    private final List<String> seen = new ArrayList<>();
    private final CallEvent handler = (evt, resp, arg) -> seen.add(evt + "=" + arg[0]);

    @Test
    public void registersPostsAndUnregisters() {
        CallBus bus = CallBus.getInstance();
        bus.register("test.one", handler);
        bus.register("test.one", handler);
        bus.register(new String[]{"test.two", "", "test.three"}, handler);

        bus.post("test.one", null, "a");
        bus.post("test.two", null, "b");
        bus.post("test.unknown", null, "c");
        assertEquals(List.of("test.one=a", "test.two=b"), seen);

        bus.unregister("test.one", handler);
        bus.post("test.one", null, "d");
        bus.post("test.three", null, "e");
        assertEquals("test.three=e", seen.get(seen.size() - 1));
        // The three entries come from a, b and e; d never arrived once test.one was unregistered.
        assertEquals(3, seen.size());

        bus.unregister(handler);
        bus.post("test.two", null, "f");
        bus.post("test.three", null, "g");
        assertEquals(3, seen.size());
    }

    @Test
    public void aCallbackMayUnregisterItselfWhileNotified() {
        CallBus bus = CallBus.getInstance();
        bus.register("test.once", new CallEvent() {
            @Override
            public void CallEvent(String evt, BaseResponse resp, Object... arg) {
                seen.add("once");
                bus.unregister(evt, this);
            }
        });
        bus.register("test.once", handler);

        bus.post("test.once", null, "a");
        bus.post("test.once", null, "b");
        bus.unregister(handler);
        assertEquals(List.of("once", "test.once=a", "test.once=b"), seen);
    }
}
