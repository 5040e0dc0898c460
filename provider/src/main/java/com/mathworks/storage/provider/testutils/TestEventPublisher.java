package com.mathworks.storage.provider.testutils;

import com.mathworks.storage.provider.EventEntryType;
import com.mathworks.storage.provider.EventKind;
import com.mathworks.storage.provider.EventPublisher;
import com.mathworks.storage.provider.StorageURI;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements EventPublisher to record and count the events triggered in
 * provider test cases.
 */
public class TestEventPublisher implements EventPublisher{

    private int fExpectedEvents;
    private AtomicInteger fEventsSoFar;

    /**
     * Count of one, released by the single publish that reaches the expected total.
     */
    private CountDownLatch fLatch; // Will signal us when all events have been received

    private ArrayList<EventKind> fKinds;
    private ArrayList<StorageURI> fEventURIs;
    private ArrayList<StorageURI> fChangeURIs;
    private ArrayList<EventEntryType> fEntryTypes;

    /**
     * Main constructor allows the created object to know how many events we expect
     * to see.
     * @param expectedEvents how many events the test case will trigger
     */
    public TestEventPublisher(final int expectedEvents) {
        // With zero or a negative count the latch never opens, so waitOnAllEvents always waits the
        // full timeout. Events beyond the count are still recorded.
        fExpectedEvents = expectedEvents;
        fEventsSoFar = new AtomicInteger(0);
        fLatch = new CountDownLatch(1);

        fKinds = new ArrayList<>(fExpectedEvents);
        fEventURIs = new ArrayList<>(fExpectedEvents);
        fChangeURIs = new ArrayList<>(fExpectedEvents);
        fEntryTypes = new ArrayList<>(fExpectedEvents);
    }

    @Override
    public void publish(final EventKind kind, final StorageURI folderURI,
                        final StorageURI changedResourceURI, final EventEntryType changedResourceEntryType) {
        // The four lists stay index-aligned: entry i of each describes the i-th published event.
        fKinds.add(kind);
        fEventURIs.add(folderURI);
        fChangeURIs.add(changedResourceURI);
        fEntryTypes.add(changedResourceEntryType);

        // Mark an event as completed, and if we have reached the number of events we
        // expect tell the Latch waiting in waitOnAllEvents() to stop blocking and
        // let us proceed with testing.
        if (fEventsSoFar.addAndGet(1) == fExpectedEvents) {
            fLatch.countDown();
        }
    }

    /**
     * The index follows publish order; an index past the recorded count throws
     * IndexOutOfBoundsException.
     */
    public EventKind getKind(final int index) {
        return fKinds.get(index);
    }

    public StorageURI getEventURI(final int index) {
        return fEventURIs.get(index);
    }

    public StorageURI getChangeURI(final int index) {
        return fChangeURIs.get(index);
    }

    public EventEntryType getEntryType(final int index) {
        return fEntryTypes.get(index);
    }

    /**
     * Blocks until all events have been fired, or at most 10 seconds
     */
    public void waitOnAllEvents() {
        try {
            // The timeout result is ignored, so after 10 seconds callers continue with whatever
            // was recorded and must check counts themselves.
            fLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Interruption is ignored
        }
    }
}
