/*
 * Shows a table of radio traffic counters and temperature extremes read through the radio config
 * interface, refreshed on a period the user enters. Start issues two reads, a 48-word block of
 * counters and a single temperature word, through one callback that posts each response to the
 * Swing event thread and routes it by its first reference. A one-second Swing timer updates the
 * elapsed field and, once the elapsed minutes reach the period, runs the start path again to take
 * a new reading. The report start times and the temperature extremes persist in fields between
 * reads, so the first counter read after a stop or a failed read only blanks the counts.
 */
package com.tordatra.agilitygui;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;
import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.agility.rci.RadioReadCallback;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.TableModel;

import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the "Statistics" tab in the MainFrame.
 */
public class StatisticsTabPanel extends javax.swing.JPanel {

  private final Logger logger = LoggerFactory.getLogger(StatisticsTabPanel.class);
    
  /**
   * Zero-based reference of the first counter word; finishStatsRead adds one to get 256, the
   * register number that the RadioMdbInfo counter numbers are measured from.
   */
  private static final int STATS_FIRST_REF = 255;
  /**
   * 48 words cover references 255 to 302. That includes the highest counter read, rxSymbolErrors:
   * register numbers 292 and 293, which are indexes 36 and 37.
   */
  private static final int STATS_WORD_COUNT = 48;
  /**
   * Reference of the single temperature word; finishRadioRead tells its response apart from the
   * counter read by this value alone.
   */
  private static final int TEMPERATURE_REF = 23;

  /**
   * Passed unchanged with both readConfig calls.
   */
  private static final int READ_PRIORITY = 200;

  private RadioConfigInterface rci;
  private String hostname;

  /**
   * Fires every second on the event thread while running; whether it runs also decides whether
   * Stop is enabled.
   */
  private final Timer statsTimer;
  /**
   * System.nanoTime at the last start or restart, or null while stopped; it drives both the
   * elapsed display and the automatic restart.
   */
  private Long statsStartNanoTime = null;
  /**
   * Time the latest successful counter read was handled; the next read moves it to
   * statsLastStartDate, so each report's start time is the time of the read before it.
   */
  private Date statsStartDate = null;
  private Date statsLastStartDate = null;

  /**
   * Host whose readings tempMin and tempMax hold; starting on another host resets the extremes,
   * while stopping and starting again on the same host keeps them.
   */
  private String lastTemperatureAddress = null;
  /**
   * Sentinels so that the first reading becomes both the minimum and the maximum.
   */
  private int tempMin = Integer.MAX_VALUE;
  private int tempMax = Integer.MIN_VALUE;
  /**
   * Kept as text so both temperature rows can be rewritten after every read, even when only one
   * extreme changed.
   */
  private String tempMinText = "";
  private String tempMaxText = "";

  /**
   * Shared by both reads; the thread it is called on is up to RadioConfigInterface, so the work is
   * posted with invokeLater before any table or field is touched.
   */
  private final RadioReadCallback radioReadCallback =
      new RadioReadCallback() {

        public void call(final Throwable err, final ReadMultipleRegistersResponse res, final int firstRef) {
          SwingUtilities.invokeLater(
            new Runnable() {
              public void run() {
                finishRadioRead(err, res, firstRef);
              }
            });
        }
      };

  /** Creates new form StatisticsTabPanel */
  public StatisticsTabPanel() {
    // Must come first, since stopStatsTimer and updateButtonsEnabled use the buttons and fields it
    // creates.
    initComponents();
    this.statsTimer = new Timer(1000,
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            statsTimerTick();
          }
        });
    // Puts buttons and fields into the stopped state; it calls statsTimer.stop, so it must follow
    // the timer's creation.
    stopStatsTimer();
  }

  /**
   * Serves Start, Restart and the automatic restart alike; it needs setRadioConfigInterface called
   * beforehand and a non-null hostname, which the Start button's enabled rule enforces for
   * hostname.
   */
  private void startStatsTimer() {
    this.bStatsStart.setText("Restart");
    this.statsTimer.start();
    this.statsStartNanoTime = new Long(System.nanoTime());
    // Shows 0:00 at once; because the start time was just reset, minutes is zero and the period
    // check inside cannot call back into this method.
    updateStatsElapsed();
    updateButtonsEnabled();
    this.rci.readConfig(this.hostname, STATS_FIRST_REF, STATS_WORD_COUNT, this.radioReadCallback, READ_PRIORITY);
    // Done before the temperature read is issued, so that its response is compared against the
    // fresh sentinels.
    if (!this.hostname.equals(this.lastTemperatureAddress)) {
      this.tempMin = Integer.MAX_VALUE;
      this.tempMax = Integer.MIN_VALUE;
    }
    this.lastTemperatureAddress = this.hostname;
    this.rci.readConfig(this.hostname, TEMPERATURE_REF, 1, this.radioReadCallback, READ_PRIORITY);
  }

  /**
   * Also called from the constructor; clearing statsStartDate makes the next counter read show an
   * unknown start time and blank counts.
   */
  final void stopStatsTimer() {
    this.bStatsStart.setText("Start");
    this.tStatsElapsed.setText("");
    this.statsTimer.stop();
    this.statsStartNanoTime = null;
    this.statsStartDate = null;
    updateButtonsEnabled();
  }

  private void updateButtonsEnabled() {
    // Start needs a non-empty hostname; Stop is enabled only while the timer runs.
    this.bStatsStart.setEnabled(this.hostname != null && !this.hostname.isEmpty());
    this.bStatsStop.setEnabled(this.statsTimer.isRunning());
  }

  private void statsTimerTick() {
    updateStatsElapsed();
  }

  private void updateStatsElapsed() {
    if (this.statsStartNanoTime != null) {
      // Nanoseconds become whole seconds, rounded: 125.6 s gives 126, which is shown as 2:06.
      long diff = Math.round((System.nanoTime() - this.statsStartNanoTime.longValue()) * 1.0e-9);
      long minutes = (diff / 60);
      long seconds = (diff % 60);
      this.tStatsElapsed.setText(String.format("%d:%02d", minutes, seconds));
      // Period in minutes; blank or non-numeric text leaves it at 0, which turns the automatic
      // restart off.
      int period = 0;
      try {
        period = Integer.parseInt(this.tStatsPeriod.getText().trim());
      }
      catch (NumberFormatException exc) {
      }
      // With period 5 the restart fires on the first tick showing 5:00 or more; period at least 1
      // also keeps the call from startStatsTimer from recursing.
      if (period >= 1 && minutes >= period) {
        startStatsTimer();
      }
    } else {
      this.tStatsElapsed.setText("");
    }
  }

  void setRadioConfigInterface(RadioConfigInterface rci) {
    this.rci = rci;
  }

  /**
   * Clears only the elapsed text; table values, the timer and the temperature extremes are left as
   * they are.
   */
  void resetForm() {
    this.tStatsElapsed.setText("");
  }

  String getHostname() {
    return this.hostname;
  }

  /**
   * Each later restart reads from whichever host is set at that moment, and a different host there
   * resets the temperature extremes.
   */
  void setHostname(String hostname) {
    this.hostname = hostname;
    updateButtonsEnabled();
  }

  private void finishRadioRead(final Throwable err, final ReadMultipleRegistersResponse res, final int firstRef) {
    System.err.printf("%s %s %d\n", err, res, firstRef);
    // Both reads share one callback, so the first reference is the only way to tell them apart;
    // responses with any other reference are ignored.
    if (firstRef == STATS_FIRST_REF) {
      finishStatsRead(err, res, firstRef);
    }
    else if (firstRef == TEMPERATURE_REF) {
      finishTemperatureRead(err, res, firstRef);
    }
  }

  private void finishStatsRead(final Throwable err, final ReadMultipleRegistersResponse res, final int firstRef) {
    // On failure both dates are cleared, so the next successful read is treated as the first one
    // and shows blank counts.
    if (err != null) {
      logger.error(err.getLocalizedMessage());
      this.statsLastStartDate = null;
      this.statsStartDate = null;
      return;
    }
    // The previous read's time becomes this report's start, and now becomes the start of the next
    // report.
    this.statsLastStartDate = this.statsStartDate;
    this.statsStartDate = new Date();

    // RadioMdbInfo values are register numbers counted from 1, while references count from 0;
    // subtracting 256 turns a register number into an index into this response.
    final int firstNum = firstRef + 1;

    String dateString = "unknown";
    if (this.statsLastStartDate != null) {
      dateString = Common.shortDateTimeFormat.format(this.statsLastStartDate);
    }
    setStatsValue("Start Time of This Report", dateString);

    // Without an earlier read this report has no start time, so the counter rows are blanked and
    // only the start row reads unknown.
    if (this.statsLastStartDate == null) {
      setStatsValue("Total Number of Valid Messages Received", "");
      setStatsValue("Number of Received Messages With Errors", "");
      setStatsValue("Number of Transmitted Messages", "");
      setStatsValue("Number of Control Messages Sent", "");
      setStatsValue("Number of Control Messages Received", "");
      return;
    }

    // Each counter spans two words; for example, rxRawPacketLo (274) - 256 = 18 reads words 18
    // and 19.
    long x = extractULong(res, RadioMdbInfo.rxRawPacketLo-firstNum);
    x += extractULong(res, RadioMdbInfo.rxEthPacketLo-firstNum);
    setStatsValue("Total Number of Valid Messages Received", new Long(x));

    // Seven error counters are summed in a long, so a total above the 32-bit range of a single
    // counter does not wrap.
    x = extractULong(res, RadioMdbInfo.rxHeaderCrcErrorsLo-firstNum);
    x += extractULong(res, RadioMdbInfo.rxCrcErrorsLo-firstNum);
    x += extractULong(res, RadioMdbInfo.rxResourceErrorsLo-firstNum);
    x += extractULong(res, RadioMdbInfo.rxOverrunErrorsLo-firstNum);
    x += extractULong(res, RadioMdbInfo.rxShortFramesLo-firstNum);
    x += extractULong(res, RadioMdbInfo.rxTooLongFramesLo-firstNum);
    x += extractULong(res, RadioMdbInfo.rxSymbolErrorsLo-firstNum);
    setStatsValue("Number of Received Messages With Errors", new Long(x));

    x = extractULong(res, RadioMdbInfo.txRawPacketLo-firstNum);
    x += extractULong(res, RadioMdbInfo.txEthPacketLo-firstNum);
    setStatsValue("Number of Transmitted Messages", new Long(x));

    x = extractULong(res, RadioMdbInfo.txControlPacketLo-firstNum);
    setStatsValue("Number of Control Messages Sent", new Long(x));

    x = extractULong(res, RadioMdbInfo.rxControlPacketLo-firstNum);
    setStatsValue("Number of Control Messages Received", new Long(x));
  }

  // Combines two consecutive registers (low word first) into one 32-bit value.
  private static long extractULong(ReadMultipleRegistersResponse res, int ref) {
    final int low = res.getRegisterValue(ref + 0);
    final int high = res.getRegisterValue(ref + 1);
    // The high word is shifted 16 bits above the low word: low 5 and high 2 give 2 * 65536 + 5 =
    // 131077.
    return ((long)high << 16) + low;
  }

  private void finishTemperatureRead(final Throwable err, final ReadMultipleRegistersResponse res, final int firstRef) {
    if (err != null) {
      logger.error(err.getLocalizedMessage());
      return;
    }

    // toShort reads the word as signed 16-bit, so temperatures below zero come out negative, for
    // example 0xFFF6 gives -10.
    int temp = res.getRegister(0).toShort();
    String dateString = Common.shortDateTimeFormat.format(new Date());

    // The inclusive comparisons move the timestamp to the latest time an equal extreme was seen;
    // the first reading after a reset sets both extremes.
    if (temp <= this.tempMin) {
      this.tempMin = temp;
      this.tempMinText = String.format("%d C @ %s", this.tempMin, dateString);
    }
    if (temp >= this.tempMax) {
      this.tempMax = temp;
      this.tempMaxText = String.format("%d C @ %s", this.tempMax, dateString);
    }

    setStatsValue("Lowest Operating Temperature", this.tempMinText);
    setStatsValue("Highest Operating Temperature", this.tempMaxText);
  }

  /**
   * Searches column 0 for an exact name match and writes column 1; a name not among the rows built
   * in initComponents throws IllegalArgumentException, so the labels there and here must match.
   */
  private void setStatsValue(String name, Object value) {
    TableModel t = this.tableStats.getModel();
    int foundIndex = -1;
    for (int i = 0; i < t.getRowCount(); ++i) {
      String rowName = t.getValueAt(i, 0).toString();
      if (rowName.equals(name)) {
        foundIndex = i;
        break;
      }
    }
    if (foundIndex < 0) {
      throw new IllegalArgumentException();
    }
    t.setValueAt(value, foundIndex, 1);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is
   * always regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        scrollPaneTable = new javax.swing.JScrollPane();
        tableStats = new javax.swing.JTable();
        panelBottom = new javax.swing.JPanel();
        jLabel38 = new javax.swing.JLabel();
        jLabel35 = new javax.swing.JLabel();
        tStatsElapsed = new javax.swing.JTextField();
        jLabel34 = new javax.swing.JLabel();
        bStatsStop = new javax.swing.JButton();
        tStatsPeriod = new javax.swing.JTextField();
        bStatsStart = new javax.swing.JButton();

        // The row names here are the keys that setStatsValue searches for; both columns are
        // declared String and neither cell is user-editable, while setValueAt from code still
        // stores Long counts.
        tableStats.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {"Total Number of Valid Messages Received", ""},
                {"Number of Received Messages With Errors", ""},
                {"Number of Transmitted Messages", ""},
                {"Number of Control Messages Sent", ""},
                {"Number of Control Messages Received", ""},
                {"Lowest Operating Temperature", ""},
                {"Highest Operating Temperature", ""},
                {"Start Time of This Report", "unknown"}
            },
            new String [] {
                "Name", "Value"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tableStats.getTableHeader().setReorderingAllowed(false);
        scrollPaneTable.setViewportView(tableStats);

        // The labels, button texts and default period text all come from this bundle under
        // MainFrame keys.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/tordatra/agilitygui/Bundle"); // NOI18N
        jLabel38.setText(bundle.getString("MainFrame.jLabel38.text")); // NOI18N

        jLabel35.setText(bundle.getString("MainFrame.jLabel35.text")); // NOI18N

        tStatsElapsed.setEditable(false);

        jLabel34.setText(bundle.getString("MainFrame.jLabel34.text")); // NOI18N

        bStatsStop.setText(bundle.getString("MainFrame.bStatsStop.text")); // NOI18N
        // Starts disabled; updateButtonsEnabled takes over once the constructor runs.
        bStatsStop.setEnabled(false);
        bStatsStop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bStatsStopActionPerformed(evt);
            }
        });

        // This initial text is what updateStatsElapsed parses as the period in minutes.
        tStatsPeriod.setText(bundle.getString("MainFrame.tStatsPeriod.text")); // NOI18N

        bStatsStart.setText(bundle.getString("MainFrame.bStatsStart.text")); // NOI18N
        bStatsStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bStatsStartActionPerformed(evt);
            }
        });

        // Buttons stack in the first column, labels in the second, and the period and elapsed
        // fields in the third.
        javax.swing.GroupLayout panelBottomLayout = new javax.swing.GroupLayout(panelBottom);
        panelBottom.setLayout(panelBottomLayout);
        panelBottomLayout.setHorizontalGroup(
            panelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelBottomLayout.createSequentialGroup()
                .addGroup(panelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(bStatsStop, javax.swing.GroupLayout.DEFAULT_SIZE, 82, Short.MAX_VALUE)
                    .addComponent(bStatsStart, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 82, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(panelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel34)
                    .addComponent(jLabel38))
                .addGap(18, 18, 18)
                .addGroup(panelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelBottomLayout.createSequentialGroup()
                        .addComponent(tStatsPeriod, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel35))
                    .addComponent(tStatsElapsed, javax.swing.GroupLayout.PREFERRED_SIZE, 52, javax.swing.GroupLayout.PREFERRED_SIZE)))
        );
        panelBottomLayout.setVerticalGroup(
            panelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelBottomLayout.createSequentialGroup()
                .addComponent(bStatsStart)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bStatsStop))
            .addGroup(panelBottomLayout.createSequentialGroup()
                .addGroup(panelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel34)
                    .addComponent(tStatsPeriod, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel35))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tStatsElapsed, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel38)))
        );

        // The table stretches with the panel, while the bottom panel keeps its preferred size
        // below it.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(panelBottom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(scrollPaneTable, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPaneTable, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelBottom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void bStatsStopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bStatsStopActionPerformed
        // Only halts the timer and clears its state; responses to reads already issued are still
        // handled by finishRadioRead if they arrive.
        stopStatsTimer();
    }//GEN-LAST:event_bStatsStopActionPerformed

    private void bStatsStartActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bStatsStartActionPerformed
        // The same handler acts as Restart once running, since startStatsTimer relabels this
        // button.
        startStatsTimer();
    }//GEN-LAST:event_bStatsStartActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bStatsStart;
    private javax.swing.JButton bStatsStop;
    private javax.swing.JLabel jLabel34;
    private javax.swing.JLabel jLabel35;
    private javax.swing.JLabel jLabel38;
    private javax.swing.JPanel panelBottom;
    private javax.swing.JScrollPane scrollPaneTable;
    private javax.swing.JTextField tStatsElapsed;
    private javax.swing.JTextField tStatsPeriod;
    private javax.swing.JTable tableStats;
    // End of variables declaration//GEN-END:variables

}
