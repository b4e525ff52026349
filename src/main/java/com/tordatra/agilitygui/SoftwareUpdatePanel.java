/*
 * A Swing panel that starts a firmware update for the connected device by one of two methods,
 * chosen with a pair of radio buttons. In TFTP mode, Start writes 1 to a device configuration
 * value so that the device fetches the CPU or FPGA image itself. In the other mode, Start streams
 * a local file through a FileLoader. A LoaderStatusCallback then closes the data source and hands
 * progress to the Swing thread. The fields usingTftpUpdateMethod, buttonsEnabled and
 * firmwareLoader together decide the state of every control, so each change is followed by a call
 * to updateFirmwareLoaderControls.
 */
package com.tordatra.agilitygui;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;

import java.io.File;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareUpdatePanel extends javax.swing.JPanel {

    private final Logger logger = LoggerFactory.getLogger(SoftwareUpdatePanel.class);

    private javax.swing.JFileChooser fileChooser;
    /**
     * Starts false on purpose: the constructor's call setUsingTftpUpdateMethod(true) must differ
     * from the current value, or the equality guard would skip filling the combo box with
     * FileNumber values.
     */
    private boolean usingTftpUpdateMethod = false;
    /**
     * Holds the path typed in the file mode while TFTP mode overwrites the text field with a
     * description, so switching back restores the user's path.
     */
    private String savedLoaderFilename = "";

    /**
     * Non-null only from a file-mode Start until the status callback reports done; Start is
     * disabled and Abort enabled while it is set.
     */
    private FileLoader firmwareLoader = null;

    /**
     * Remembered because updateFirmwareLoaderControls recomputes every enabled state from scratch
     * and would otherwise re-enable controls the host had disabled.
     */
    private boolean buttonsEnabled = true;

    /**
     * The channel read by the running FileLoader; the status callback closes it and clears it once
     * the transfer reports done.
     */
    private LazyOpenByteReadingChannel dataSource;

    /**
     * Creates new form SoftwareUpdatePanel
     */
    public SoftwareUpdatePanel() {
        initComponents();
        // Kept false here so that the next call sees a change and repopulates the combo box; see
        // the field's initial value.
        usingTftpUpdateMethod = false;
        setUsingTftpUpdateMethod(true);
        rbTftp.setSelected(true);
        updateFirmwareLoaderControls();

        // The property is set before super.updateUI() so the new UI delegate reads it. updateUI
        // also runs from the JFileChooser constructor and on every look-and-feel change, so the
        // setting is reapplied each time.
        fileChooser = new javax.swing.JFileChooser() {
            @Override
            public void updateUI() {
                // Keep the file chooser from using native shell folders
                putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
                super.updateUI();
            }
        };
        fileChooser.setName("loaderFileChooser");
    }

    /**
     * Package-private hook for the host to lock this panel during other work. Abort does not
     * depend on this flag, so a running file transfer can still be aborted while the other
     * controls are locked.
     */
    void setButtonsEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        cbComponent.setEnabled(enabled);
        rbModbus.setEnabled(enabled);
        rbTftp.setEnabled(enabled);
        updateFirmwareLoaderControls();
    }

    /**
     * Does nothing if the mode is unchanged, so the saved path is not overwritten by the TFTP
     * description text. Each real switch refills the combo box. Because DefaultComboBoxModel
     * selects the first element added to an empty model, the selection resets to CPU.
     */
    private void setUsingTftpUpdateMethod(boolean tftp) {
        if (tftp == usingTftpUpdateMethod) {
            return;
        }
        usingTftpUpdateMethod = tftp;
        if (usingTftpUpdateMethod) {
            savedLoaderFilename = tfSourceFile.getText();
        } else {
            tfSourceFile.setText(savedLoaderFilename);
        }
        // The cast relies on the model set in initComponents being a DefaultComboBoxModel.
        DefaultComboBoxModel model = (DefaultComboBoxModel)cbComponent.getModel();
        model.removeAllElements();
        model.addElement(FileLoader.FileNumber.CPU);
        model.addElement(FileLoader.FileNumber.FPGA);
    }

    /**
     * Derives all control states from the mode, buttonsEnabled and firmwareLoader. For example, in
     * TFTP mode with FPGA selected, the field and Browse are disabled, Abort is disabled, and the
     * field reads "fpga.bin on TFTP server".
     */
    private void updateFirmwareLoaderControls() {
        tfSourceFile.setEnabled(buttonsEnabled && !usingTftpUpdateMethod);
        bBrowse.setEnabled(buttonsEnabled && !usingTftpUpdateMethod);
        bStart.setEnabled(buttonsEnabled && firmwareLoader == null);
        bAbort.setEnabled(!usingTftpUpdateMethod && firmwareLoader != null);
        if (usingTftpUpdateMethod) {
            String text = "";
            Object item = cbComponent.getSelectedItem();
            // Before the first mode switch the combo still holds the String items from
            // initComponents, so this check fails and the text stays empty.
            if (item instanceof FileLoader.FileNumber) {
                switch ((FileLoader.FileNumber) item) {
                case CPU:
                    text = "main.bin on TFTP server";
                    break;
                case FPGA:
                    text = "fpga.bin on TFTP server";
                    break;
                }
            }
            tfSourceFile.setText(text);
        }
    }

    /**
     * Runs on the Swing thread through LoaderStatusCallback. firmwareLoader is cleared before the
     * controls are refreshed, so Start becomes available again. On done, a null status means
     * success; any other status is shown as it stands.
     */
    private void updateLoaderStatus(boolean done, String status, int bytesSent, int bytesTotal, int percent) {
        PluginInterface pluginInterface = PluginRegistry.getInterface();
        if (done) {
            firmwareLoader = null;
            pluginInterface.setButtonsEnabled(true);
            pluginInterface.setBusyIconAnimationEnabled(false);
            updateFirmwareLoaderControls();
            String message = "Software transfer succeeded.";
            if (status != null) {
                message = status;
            }
            pluginInterface.setStatusBarText(message);
        } else {
            String message = status;
            if (status == null) {
                // A progress report without text is formatted from percent alone, e.g. 42 gives
                // "Software transfer: 42%" followed by a newline.
                message = String.format("Software transfer: %d%%\n", percent);
            }
            pluginInterface.setStatusBarText(message);
        }
    }

    /**
     * Registered on each FileLoader in bStartActionPerformed; the loader calls it for every
     * progress report and for completion.
     */
    class LoaderStatusCallback implements FileLoader.StatusCallback {
		@Override
		public void update(final boolean done, final String status, final int bytesSent, final int bytesTotal, final int percent) {

			// Close the data source if we got done
			if (done && dataSource != null) {
				try {
					// The close runs on the calling thread, before the UI update is queued.
					dataSource.close();
				} catch (IOException exc) {
					logger.error("Closing file:", exc);
				}
				// Cleared so that a repeated done report does not close the same channel twice.
				dataSource = null;
			}

			try {
				// Use this method so that we do updates on the UI thread. Simply using
				// invokeLater() means that exceptions encountered on the UI thread
				// are not caught.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						updateLoaderStatus(done, status, bytesSent, bytesTotal, percent);
					}
				});
			} catch (Exception exc) {
				logger.error("Error:", exc);
				// Any failure to run the UI update, such as an interruption or an exception thrown
				// inside it, is logged and the application terminates with status 1.
				System.exit(1);
			}
		}
	}

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        bgLoaderUpdateMethod = new javax.swing.ButtonGroup();
        jPanel26 = new javax.swing.JPanel();
        jLabel41 = new javax.swing.JLabel();
        rbModbus = new javax.swing.JRadioButton();
        rbTftp = new javax.swing.JRadioButton();
        tfSourceFile = new javax.swing.JTextField();
        jLabel49 = new javax.swing.JLabel();
        bBrowse = new javax.swing.JButton();
        cbComponent = new javax.swing.JComboBox<>();
        jLabel50 = new javax.swing.JLabel();
        bStart = new javax.swing.JButton();
        bAbort = new javax.swing.JButton();

        setBorder(javax.swing.BorderFactory.createTitledBorder("Software Update"));

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/tordatra/agilitygui/Bundle"); // NOI18N
        jLabel41.setText(bundle.getString("MainFrame.jLabel41.text")); // NOI18N

        bgLoaderUpdateMethod.add(rbModbus);
        rbModbus.setText(bundle.getString("MainFrame.rbLoaderModbus.text")); // NOI18N
        rbModbus.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rbModbusActionPerformed(evt);
            }
        });

        bgLoaderUpdateMethod.add(rbTftp);
        // Matches the constructor's choice of TFTP as the starting mode.
        rbTftp.setSelected(true);
        rbTftp.setText(bundle.getString("MainFrame.rbLoaderTftp.text")); // NOI18N
        rbTftp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rbTftpActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel26Layout = new javax.swing.GroupLayout(jPanel26);
        jPanel26.setLayout(jPanel26Layout);
        jPanel26Layout.setHorizontalGroup(
            jPanel26Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel26Layout.createSequentialGroup()
                .addComponent(jLabel41)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rbModbus)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rbTftp))
        );
        jPanel26Layout.setVerticalGroup(
            jPanel26Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel26Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(rbTftp)
                .addComponent(rbModbus)
                .addComponent(jLabel41))
        );

        jLabel49.setText(bundle.getString("MainFrame.jLabel49.text")); // NOI18N

        bBrowse.setText(bundle.getString("MainFrame.bLoaderBrowse.text")); // NOI18N
        bBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bBrowseActionPerformed(evt);
            }
        });

        // Placeholder Strings; the constructor replaces them with FileLoader.FileNumber values
        // through setUsingTftpUpdateMethod.
        cbComponent.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "CPU", "FPGA" }));
        cbComponent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbComponentActionPerformed(evt);
            }
        });

        jLabel50.setText(bundle.getString("MainFrame.jLabel50.text")); // NOI18N

        bStart.setText(bundle.getString("MainFrame.bLoaderStart.text")); // NOI18N
        bStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bStartActionPerformed(evt);
            }
        });

        bAbort.setText(bundle.getString("MainFrame.bLoaderAbort.text")); // NOI18N
        // Disabled until a file-mode transfer starts; updateFirmwareLoaderControls governs it
        // afterwards.
        bAbort.setEnabled(false);
        bAbort.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bAbortActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel26, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel50)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cbComponent, javax.swing.GroupLayout.PREFERRED_SIZE, 104, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel49)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(tfSourceFile, javax.swing.GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bBrowse))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(bStart)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(bAbort)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel26, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cbComponent, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel50))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel49)
                    .addComponent(tfSourceFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(bBrowse, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(bStart)
                    .addComponent(bAbort))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the chooser at the path currently typed in the field. On cancel or error the field
     * keeps its text.
     */
    private void bBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bBrowseActionPerformed
        File file = new File(tfSourceFile.getText());
        fileChooser.setSelectedFile(file);
        int result = fileChooser.showOpenDialog(this);
        if (result == javax.swing.JFileChooser.APPROVE_OPTION) {
            tfSourceFile.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_bBrowseActionPerformed

    /**
     * In TFTP mode no FileLoader is created. The controls stay as they are and no progress is
     * reported, because the device performs the fetch.
     */
    private void bStartActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bStartActionPerformed
        PluginInterface pluginInterface = PluginRegistry.getInterface();
        if (usingTftpUpdateMethod) {
            // Ask the device to fetch the selected component from the TFTP server
            switch ((FileLoader.FileNumber)cbComponent.getSelectedItem()) {
            case CPU:
                pluginInterface.writeConfigShort(RadioMdbInfo.flashUpdate, 1);
                break;
            case FPGA:
                pluginInterface.writeConfigShort(RadioMdbInfo.xilinxUpdate, 1);
                break;
            }
        }
        else {
                FileLoader.FileNumber component = (FileLoader.FileNumber)cbComponent.getSelectedItem();
                // The channel is kept in the field so that the status callback can close it when
                // the transfer reports done.
                dataSource = new LazyOpenByteReadingChannel(tfSourceFile.getText());
                firmwareLoader = new FileLoader(dataSource, -1L, component.getFileNumber(), pluginInterface.getConnectIpAddress());
                // The callback is attached before startTransfer so that no status report is
                // missed.
                firmwareLoader.setStatusCallback(new LoaderStatusCallback());
                // The host's buttons and the busy icon are restored in updateLoaderStatus when the
                // done report arrives.
                pluginInterface.setButtonsEnabled(false);
                pluginInterface.setStatusBarText("");
                pluginInterface.setBusyIconAnimationEnabled(true);
                firmwareLoader.startTransfer();
                // Called after firmwareLoader is assigned, so Start turns off and Abort turns on
                // for the running transfer.
                updateFirmwareLoaderControls();
            }
    }//GEN-LAST:event_bStartActionPerformed

    /**
     * Only asks the loader to stop. firmwareLoader and dataSource are cleared later, when the
     * loader reports done through the callback.
     */
    private void bAbortActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bAbortActionPerformed
        if (firmwareLoader != null) {
            firmwareLoader.abortTransfer();
        }
    }//GEN-LAST:event_bAbortActionPerformed

    private void rbModbusActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbModbusActionPerformed
        // The mode comes from the event source, so this handler and the TFTP one share identical
        // logic; a click here yields false, meaning file mode.
        setUsingTftpUpdateMethod(evt.getSource() == rbTftp);
        updateFirmwareLoaderControls();
    }//GEN-LAST:event_rbModbusActionPerformed

    private void rbTftpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbTftpActionPerformed
        // A click on rbTftp yields true; the refresh then replaces the field text with the TFTP
        // description.
        setUsingTftpUpdateMethod(evt.getSource() == rbTftp);
        updateFirmwareLoaderControls();
    }//GEN-LAST:event_rbTftpActionPerformed

    private void cbComponentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbComponentActionPerformed
        // A change of component matters in TFTP mode, where the description in the field names the
        // selected image.
        updateFirmwareLoaderControls();
    }//GEN-LAST:event_cbComponentActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bAbort;
    private javax.swing.JButton bBrowse;
    private javax.swing.JButton bStart;
    private javax.swing.ButtonGroup bgLoaderUpdateMethod;
    /**
     * Raw type, because its items change from Strings to FileLoader.FileNumber values once the
     * constructor has run.
     */
    private javax.swing.JComboBox cbComponent;
    private javax.swing.JLabel jLabel41;
    private javax.swing.JLabel jLabel49;
    private javax.swing.JLabel jLabel50;
    private javax.swing.JPanel jPanel26;
    private javax.swing.JRadioButton rbModbus;
    private javax.swing.JRadioButton rbTftp;
    private javax.swing.JTextField tfSourceFile;
    // End of variables declaration//GEN-END:variables
}
