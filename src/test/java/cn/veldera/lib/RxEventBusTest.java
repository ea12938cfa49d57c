package cn.veldera.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RxEventBusTest {

    @Test
    public void anEmittedObjectReachesTheSubscriberOfItsTypeOnTheMainLooper() throws Exception {
        List<Object> got = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        RxEventBus.GetInstance().on(StringBuilder.class, s -> {
            got.add(s.toString());
            threads.add(Thread.currentThread());
        });
        Thread.sleep(200); // on() subscribes on an io thread
        RxEventBus.GetInstance().emit(42);
        RxEventBus.GetInstance().emit(new StringBuilder("cast"));
        for (int i = 0; i < 50 && got.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("cast"), got);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }
}
