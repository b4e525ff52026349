package com.tordatra.agilitygui;

import com.tordatra.agility.rci.CommonTestStopRequest;
import com.tordatra.agility.rci.ModulatedTestStartRequest;
import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.agility.rci.RadioWriteCallback;
import com.tordatra.agility.rci.TestModeRequest;
import com.tordatra.agility.rci.UnmodulatedTestStartRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TestModePanel
 * <p>
 * Has a set of test mode buttons which enqueue RCI test mode
 * operations to enter various test modes.  The currently running test mode
 * is indicated with a countdown timer.
 * <p>
 * This class also implements a timeout.  Once the timeout expires,
 * this class issues another RCI test mode operation: to turn test mode off.
 */


public class TestModePanel extends javax.swing.JPanel {

    private final Logger logger = LoggerFactory.getLogger(TestModePanel.class);

    private static final int COUNTDOWN_SECONDS = 25;
    private static final int PRE_DELAY_SECONDS = 5;
    private static final int POST_DELAY_SECONDS = 5;
    /**
     * Full test span is 25 + 5 + 5 = 35 seconds. The countdown label covers only the middle 25.
     */
    private static final int TEST_SECONDS = COUNTDOWN_SECONDS + PRE_DELAY_SECONDS + POST_DELAY_SECONDS;

    /**
     * 1000*1000*1000 is evaluated in int (1,000,000,000, under the int maximum) and then widened.
     * Because the field is long, TEST_SECONDS*NS_PER_S is computed in long.
     */
    private final static long NS_PER_S = 1000*1000*1000;

    private final Timer testModeTimer;
    /**
     * Deadline in System.nanoTime() terms, so only differences against nanoTime() are meaningful.
     */
    private long testModeStopTime;

    /**
     * Volatile because cancel() may read it from a thread other than the EDT.
     */
    private volatile TestMode testMode;
    private RadioConfigInterface rci;
    private String hostname;


    /** Callback for reporting test status to caller */
    public static class TestStatusCallback {
        /** Called before starting a test operation */
        public void notifyStarting(String text) {}

        /** Called with a status message */
        public void notifyMessage(String text) {}

        /**
         * Called when a test has ended.
         * The error is null if the test was stopped normally.
         */
        public void notifyEnded(String error) {}
    }

    /**
     * Encapsulates details of a test mode.
     */
    private abstract class TestMode {

        /** Current asynchronous RCI request */
        volatile TestModeRequest req = null;

        /**
         * The request is stored before it is enqueued so that cancel() can reach it while it is
         * pending. bitrate and presetConfigs are copied at enqueue time, so later changes do not
         * affect a queued request.
         */
        void enqueueTestModeOperation(TestModeRequest req, RadioWriteCallback callback) {
            this.req = req;
            req.bitrate = bitrate;
            req.presetConfigs = presetConfigs;
            rci.enqueueWriteRequest(hostname, req, callback);
        }

        /** Starts test mode */
        abstract void startTest(RadioWriteCallback callback);

        /** Stops test mode */
        abstract void stopTest(RadioWriteCallback callback);

        /**
         * May return null (unknown mode). highlightButton and unhighlightButton ignore null.
         */
        abstract javax.swing.JToggleButton getButton();
    }

    class ModulatedTestMode extends TestMode {

        public String toString() {
            return "Continuous Modulated Carrier";
        }

        void startTest(RadioWriteCallback callback) {
            enqueueTestModeOperation(new ModulatedTestStartRequest(), callback);
        }

        void stopTest(RadioWriteCallback callback) {
            enqueueTestModeOperation(new CommonTestStopRequest(), callback);
        }

        javax.swing.JToggleButton getButton() {
            return tbtnModulatedCarrierTest;
        }
    }

    class UnmodulatedTestMode extends TestMode {

        public String toString() {
            return "Continuous Unmodulated Carrier";
        }

        void startTest(RadioWriteCallback callback) {
            enqueueTestModeOperation(new UnmodulatedTestStartRequest(), callback);
        }

        void stopTest(RadioWriteCallback callback) {
            enqueueTestModeOperation(new CommonTestStopRequest(), callback);
        }

        javax.swing.JToggleButton getButton() {
            return tbtnUnmodulatedCarrierTest;
        }
    }

    /** Represents a test mode whose exact mode can't be determined */
    class UnknownTestMode extends TestMode {

        public String toString() {
            return "Unknown";
        }

        /**
         * Only stopping is possible from an unknown state. startTestMode is only given Modulated
         * or Unmodulated modes here.
         */
        void startTest(RadioWriteCallback callback) {
            throw new UnsupportedOperationException("Not supported.");
        }

        void stopTest(RadioWriteCallback callback) {
            enqueueTestModeOperation(new CommonTestStopRequest(), callback);
        }

        javax.swing.JToggleButton getButton() {
            return null;
        }

    }

    /**
     * Helper for callbacks which expect to be invoked in EDT.
     * Uses <code>SwingUtilities.invokeLater</code> to queue
     * callback invocation to EDT.
     */
    abstract class CallbackLater implements RadioWriteCallback {

        abstract void callInEDT(Throwable err);

        /**
         * The RCI callback may arrive on any thread. Swing state is touched only in callInEDT, on
         * the EDT.
         */
        public void call(final Throwable err) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    callInEDT(err);
                }
            });
        }
    }

    /**
     * Whether an unfinished operation was currently being performed 
     * (e.g. starting/stopping/changing test mode)
     */                
    private boolean communicating = false;

    /**
     * Taken from the Normal Mode button before any highlighting, so unhighlightButton can restore
     * the original look.
     */
    private java.awt.Color defaultButtonBackground;
    private boolean defaultButtonOpaque;
    /** List of test mode buttons (excludes the normal test mode button) */
    private javax.swing.JToggleButton[] testButtons;

    /**
     * Defaults to no-op handlers. Replace it to receive start, message and end notifications.
     */
    public TestStatusCallback testStatusCallback = new TestStatusCallback();

    /**
     * Copied into every test request at enqueue time.
     */
    public int bitrate = 0;

    public int presetConfigs = 0;

    /** Creates new form TestModePanel */
    public TestModePanel() {
        initComponents();
        defaultButtonBackground = tbtnNoTest.getBackground();
        defaultButtonOpaque = tbtnNoTest.isOpaque();
        testButtons = new javax.swing.JToggleButton[] {
            tbtnModulatedCarrierTest, tbtnUnmodulatedCarrierTest,
        };
        // Ticks every 50 ms, fine enough for the half-second blink and the per-second countdown.
        testModeTimer = new Timer(50, new TestModeTimerListener());
        stopTestModeTimer();
        // -1 shows the "-:--" placeholder.
        setCountdownLabel(-1);

    }

    public RadioConfigInterface getRadioConfigInterface() {
        return rci;
    }

    public void setRadioConfigInterface(RadioConfigInterface rci) {
        this.rci = rci;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Returns whether test mode transition was in progress,
     * or if a test mode was running.
     * If a test mode was running, transitions to that mode
     * are complete.  In this condition, <code>testMode != null</code>
     * (even if an unknown test mode is running.)
     *
     * @return whether test mode transition is in progress
     */
    public boolean isTestInProgress() {
        // starting implies testmode != null
        // unknown state implies testmode != null: the radio may still run a test, so it counts as
        // in progress
        if (communicating)
            return true;

        return (testMode != null);
    }

    /**
     * Returns whether or not the radio's current test mode state
     * is unknown.
     *
     * @return whether test mode state is unknown
     */
    boolean isUnknownState() {
        return (testMode != null && testMode instanceof UnknownTestMode);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateButtonsEnabled();
    }

    private void updateButtonsEnabled() {
        // While a request is pending, every button stays disabled, so a second start or stop
        // cannot be issued until the callback clears communicating.
        if (!super.isEnabled() || communicating) {
            // There's an operation underway or I'm disabled.
            // Disable all buttons.
            tbtnNoTest.setEnabled(false);
            for (javax.swing.JToggleButton btn: testButtons)
                btn.setEnabled(false);
            return;
        }

        //
        // No busy I/O operation; I'm enabled
        //

        if (testMode != null || isUnknownState()) {

            // Some mode of testing runs, or the radio state is unknown; 'No Test' stops it.
            tbtnNoTest.setEnabled(true);

            // Disable all test buttons.
            for (javax.swing.JToggleButton btn: testButtons)
                btn.setEnabled(false);
        } else {

            // No testing mode runs

            // Disable the 'No Test' button
            tbtnNoTest.setEnabled(false);
            
            // Enable all test buttons
            for (javax.swing.JToggleButton btn: testButtons)
                btn.setEnabled(true);
        }
    }

    /**
     * Starts a test mode.
     * If already running a test, does nothing.
     */
    private void startTestMode(final TestMode mode) {
        // Also blocks a new start after a failed start or stop, because testMode then holds an
        // UnknownTestMode until a stop succeeds.
        if (testMode != null)
            return;

        // Set before the request is sent so that isTestInProgress() is true and repeated clicks
        // are rejected.
        testMode = mode;

        String msg = String.format("Starting test: %s...", mode);
        logger.info("{}", msg);
        testStatusCallback.notifyStarting(msg);

        communicating = true;
        updateButtonsEnabled();

        mode.startTest(new CallbackLater() {
            public void callInEDT(Throwable err) {
                communicating = false;
                // Clears the request so cancel() no longer reaches a finished operation.
                mode.req = null;

                if (err != null) {
                    // After a failed start the radio state is unknown, so only stopTestMode can
                    // follow.
                    testMode = new UnknownTestMode();
                    logger.error("Failed starting test:", err);
                    updateButtonsEnabled();
                    testStatusCallback.notifyEnded(err.toString());
                } else {
                    setStatusText(String.format("Started test: %s", mode));
                    // The 35-second span is counted from confirmation of the start, not from the
                    // click.
                    startTestModeTimer();
                    updateButtonsEnabled();
                }
            }
        });
    }

    /**
     * Stops the current test, starts test mode normal.
     */
    public void stopTestMode() {
        // Nothing is running, and nothing is pending either.
        if (testMode == null)
            return; // nothing to do

        setStatusText(String.format("Stopping test: %s...", testMode));
        communicating = true;
        updateButtonsEnabled();

        // Red marks the test being stopped until the callback restores the button.
        if (testMode.getButton() != null)
            highlightButton(testMode.getButton());

        // Captured because testMode is replaced by the callback (null or UnknownTestMode).
        final TestMode stoppedTestMode = testMode;
        testMode.stopTest(new CallbackLater() {
            public void callInEDT(Throwable err) {
                communicating = false;
                stoppedTestMode.req = null;

                if (err != null) {
                    // A later stopTestMode call sends another stop request for the unknown mode.
                    testMode = new UnknownTestMode();
                    logger.error("Failed stopping test:", err);
                    // Deselects every button in the group, including Normal Mode, since the radio
                    // state is unknown.
                    testModeButtonGroup.clearSelection();
                    unhighlightButton(stoppedTestMode.getButton());
                    updateButtonsEnabled();

                    testStatusCallback.notifyEnded(err.toString());
                } else {
                    // Clearing testMode is what allows the next startTestMode.
                    testMode = null;
                    setStatusText(String.format("Stopped test: %s", stoppedTestMode));
                    setCountdownLabel(-1);
                    stopTestModeTimer();
                    tbtnNoTest.setSelected(true);
                    unhighlightButton(stoppedTestMode.getButton());
                    updateButtonsEnabled();

                    testStatusCallback.notifyEnded(null);
                }
            }
        });
    }

    /**
     * Cancels the pending radio request of the current test mode, if any.
     */
    public void cancel() {
        // Read once into a local so that a concurrent change between the null check and the use
        // cannot matter.
        TestMode tm = testMode;
        if (tm != null) {
            TestModeRequest req = tm.req;
            if (req != null) {
                req.cancel();
            }
        }
    }

    private void startTestModeTimer() {
        // 35 * 1,000,000,000 = 35,000,000,000 ns, which needs long arithmetic.
        testModeStopTime = System.nanoTime() + (TEST_SECONDS*NS_PER_S);
        testModeTimer.start();
    }

    private void stopTestModeTimer() {
        testModeTimer.stop();
    }

    private void setStatusText(String text) {
        logger.info("{}", text);
        testStatusCallback.notifyMessage(text);
    }

    /**
     * Negative shows "-:--". Otherwise minutes:seconds, e.g. 83 gives "1:23".
     */
    private void setCountdownLabel(int seconds) {

        if (seconds < 0) {
            labelTestModeCountdown.setText("-:--");
            return;
        }
        long minutes = seconds / 60;
        seconds = seconds % 60;

        String text = String.format("%d:%02d", minutes, seconds);
        
        // Don't set text if the text hasn't changed;
        // prevents repainting.
        String oldText = labelTestModeCountdown.getText();
        // The label is set only when the text changes, so 50 ms ticks do not repaint it
        // needlessly.
        if (!text.equals(oldText))
            labelTestModeCountdown.setText(text);
    }

    private void unhighlightButton(javax.swing.JToggleButton btn) {
        if (btn == null)
            return;
        btn.setBackground(defaultButtonBackground);
        btn.setOpaque(defaultButtonOpaque);
    }

    private void highlightButton(javax.swing.JToggleButton btn) {
        if (btn == null)
            return;
        btn.setBackground(java.awt.Color.RED);
        btn.setOpaque(true);
    }

    class TestModeTimerListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            // Goes negative once the deadline has passed.
            long remaining = testModeStopTime - System.nanoTime();
            boolean done = (remaining <= 0);

            // Countdown seconds, accounting for pre-test startup delay
            int count = (int) Math.ceil(remaining/(double)NS_PER_S - PRE_DELAY_SECONDS);
            // Example: remaining 20.1 s gives ceil(20.1 - 5) = 16, shown as "0:16". For the first
            // 5 s, count is 26 to 30 and the label is left unchanged. In the last 5 s, count is 0
            // or less and "-:--" is shown.
            if (count <= 0) {
                setCountdownLabel(-1);
            } else if (count <= COUNTDOWN_SECONDS) {
                setCountdownLabel(count);
            }

            // Blinking effect for current test button
            boolean hilite = ((remaining / (NS_PER_S/2)) % 2) == 0;

            // The blink flips every half second, from the parity of remaining / 500,000,000 ns.
            if (testMode != null) {
                javax.swing.JToggleButton btn = testMode.getButton();

                // Once done, the button is always left unhighlighted.
                if (done || !hilite)
                    unhighlightButton(btn);
                else
                    highlightButton(btn);
            }

            // Handle countdown completion
            if (done) {
                // Set focus to 'No Test' button if focus owner was a test 
                // GUI button
                boolean testButtonFocused = false;
                // Focus moves to Normal Mode only if a test button held it.
                for (javax.swing.JToggleButton btn: testButtons) {
                    if (btn.isFocusOwner()) {
                        testButtonFocused = true;
                    }
                }
                if (testButtonFocused)
                    tbtnNoTest.requestFocus();

                // stop test
                stopTestMode();
                // Stops the timer right away; otherwise a stop request would be sent on every 50
                // ms tick while the first one is pending.
                testModeTimer.stop();
            }
        }
    }


    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        testModeButtonGroup = new javax.swing.ButtonGroup();
        tbtnModulatedCarrierTest = new javax.swing.JToggleButton();
        tbtnUnmodulatedCarrierTest = new javax.swing.JToggleButton();
        tbtnNoTest = new javax.swing.JToggleButton();
        labelTestModeCountdown = new javax.swing.JLabel();

        testModeButtonGroup.add(tbtnModulatedCarrierTest);
        tbtnModulatedCarrierTest.setText("Continuous Modulated Carrier");
        tbtnModulatedCarrierTest.setMargin(new java.awt.Insets(2, 4, 2, 4));
        tbtnModulatedCarrierTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbtnModulatedCarrierTestActionPerformed(evt);
            }
        });

        testModeButtonGroup.add(tbtnUnmodulatedCarrierTest);
        tbtnUnmodulatedCarrierTest.setText("Continuous Unmodulated Carrier");
        tbtnUnmodulatedCarrierTest.setMargin(new java.awt.Insets(2, 4, 2, 4));
        tbtnUnmodulatedCarrierTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbtnUnmodulatedCarrierTestActionPerformed(evt);
            }
        });

        // In the same ButtonGroup as the test buttons, so selecting one deselects the others.
        testModeButtonGroup.add(tbtnNoTest);
        tbtnNoTest.setSelected(true);
        tbtnNoTest.setText("Normal Mode");
        tbtnNoTest.setMargin(new java.awt.Insets(2, 4, 2, 4));
        tbtnNoTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbtnNoTestActionPerformed(evt);
            }
        });

        labelTestModeCountdown.setFont(new java.awt.Font("Courier New", 1, 18));
        labelTestModeCountdown.setText("-:--");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(tbtnNoTest)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tbtnModulatedCarrierTest)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tbtnUnmodulatedCarrierTest)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(labelTestModeCountdown))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(tbtnModulatedCarrierTest)
                .addComponent(tbtnUnmodulatedCarrierTest)
                .addComponent(tbtnNoTest)
                .addComponent(labelTestModeCountdown))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Each click creates a fresh mode object, with its own req field.
     */
    private void tbtnModulatedCarrierTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbtnModulatedCarrierTestActionPerformed
        startTestMode(new ModulatedTestMode());
    }//GEN-LAST:event_tbtnModulatedCarrierTestActionPerformed

    private void tbtnUnmodulatedCarrierTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbtnUnmodulatedCarrierTestActionPerformed
        startTestMode(new UnmodulatedTestMode());
    }//GEN-LAST:event_tbtnUnmodulatedCarrierTestActionPerformed

    /**
     * The Normal Mode button stops whatever test is running. It does nothing when none is.
     */
    private void tbtnNoTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbtnNoTestActionPerformed
        stopTestMode();
    }//GEN-LAST:event_tbtnNoTestActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel labelTestModeCountdown;
    private javax.swing.JToggleButton tbtnModulatedCarrierTest;
    private javax.swing.JToggleButton tbtnNoTest;
    private javax.swing.JToggleButton tbtnUnmodulatedCarrierTest;
    private javax.swing.ButtonGroup testModeButtonGroup;
    // End of variables declaration//GEN-END:variables

}
