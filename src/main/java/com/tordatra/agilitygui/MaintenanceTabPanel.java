package com.tordatra.agilitygui;

import com.tordatra.agility.mdbinfo.MdbVariableInfo;
import com.tordatra.agility.mdbinfo.RadioMdbInfo;
import com.tordatra.agility.rci.HostColonPort;
import com.tordatra.agility.rci.RadioConfigInterface;

import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.net.InetAddress;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This panel contains the Maintenance tab, which includes the
 * file upload panel and the manual get/set panel.
 */
public class MaintenanceTabPanel extends JPanel implements Plugin {
    /**
     * Construction stops after initComponents when running in a GUI builder, so nothing after that
     * point may be needed for the layout to display.
     */
    private final Logger logger = LoggerFactory.getLogger(MaintenanceTabPanel.class);

    /**
     * Initialize the UI.
     */
    public MaintenanceTabPanel() {
        initComponents();
        
        // Stop here in design mode!
        if (Beans.isDesignTime()) {
            return;
        }

        // Set up manual get/set panel.
        cbManualVariable.setModel(new DefaultComboBoxModel(RadioMdbInfo.mdbVariableInfoTable));
        
		   // Add controls to update the Manual Get/Set buttons.
		   updateManualButtonsEnabled();
		   // The combo box is editable, so its editor is a text field. Listening to that field's
		   // document catches typed text, not just list selections.
		   JTextField tf = (JTextField) cbManualVariable.getEditor().getEditorComponent();
		   tf.getDocument().addDocumentListener(new DocChangeListener() {
		       @Override
		       public void update(DocumentEvent de) {
		           // The check and the clearing are deferred until the current edit and any combo
		           // box update tied to it have finished, instead of running inside the document
		           // notification.
		           SwingUtilities.invokeLater(new Runnable() {
		               public void run() {
		                   updateManualButtonsEnabled();
		                   // Any change to the variable clears the value. A number entered for one
		                   // variable cannot then be sent to another variable with a different
		                   // width.
		                   tManualValue.setText("");
		               }
		           });
		       }
		   });
		   // Changing the value only affects whether Set is enabled. The variable field is left
		   // alone.
		   tManualValue.getDocument().addDocumentListener(new DocChangeListener() {
		       @Override
		       public void update(DocumentEvent de) { updateManualButtonsEnabled(); }
		   });
	}
    
    @Override
    public void initPlugin(PluginInterface pluginInterface) {
        TabInfo info = new TabInfo(
                "Maintenance", 
                this,
                TabIdent.MAINTENANCE);
        // This tab has its own Get and Set buttons, so the flag is cleared before the tab is
        // registered.
        info.getAndSetButtonsEnabled = false;
        pluginInterface.registerTab(info);
    }
    
    // Whether the input controls are currently enabled.
    private boolean inputControlsEnabled = true;
    
    @Override
    public void setInputControlsEnabled(boolean enabled) {
        // The flag must be stored first, because updateManualButtonsEnabled reads it.
        inputControlsEnabled = enabled;
        
        updateManualButtonsEnabled();
        fileUploadPanel.setButtonsEnabled(enabled);
    }

    /**
     * Enable or disable manual get/set buttons.
     * 
     * Get and Set are enabled only if input controls are enabled and
     * the entered variable can be resolved.
     * Set is enabled only when a valid user-entered number is present.
     */
    private void updateManualButtonsEnabled() {
        // When input is disabled, both buttons stay off whatever the fields contain.
        if (!inputControlsEnabled) {
            bManualGet.setEnabled(false);
            bManualSet.setEnabled(false);
            return;
        }
        MdbVariableInfo info = findManualVariableInfo();
        bManualGet.setEnabled(info != null);

        if (info != null) {
            // The width of the resolved variable decides the allowed range. For example, 70000
            // enables Set only for a long-word variable.
            Long value = decodeManualValue(tManualValue.getText(), info.isLong);
            bManualSet.setEnabled(value != null);
        }
        else {
            bManualSet.setEnabled(false);
        }
    }
    
    /**
     * Update the manual variable combo box with the matching
     * value from the table.  If nothing matches then no change
     * is made.
     *
     * @return true if a matching variable was found.
     */
    private boolean completeManualVariableField() {
        MdbVariableInfo info = findManualVariableInfo();
        if (info == null) {
            return false;
        }
        // There was a matching name or number, so select the
        // matching entry in the combo box.
        cbManualVariable.setSelectedItem(info);
        return true;
    }

    /**
     * Matches "number - name", for example " 12 - foo ". The name may not contain a dash or
     * whitespace.
     */
    private static final Pattern reManualVariableNumDashName = 
    	Pattern.compile("(?i)\\A\\s*(\\d+)\\s*-\\s*([^-\\s]+)\\s*\\z");
    /**
     * Matches one token with no dash or whitespace, which may be a number or a name.
     */
    private static final Pattern reManualVariableNumberOrName = 
        Pattern.compile("\\A\\s*([^-\\s]+)\\s*\\z");
    /**
     * Matches digits with an optional L or l suffix, for example "40" or "40L". The suffix marks a
     * long word.
     */
    private static final Pattern reManualVariableNumber = 
        Pattern.compile("(?i)\\A\\s*(\\d+)(L?)\\s*\\z");

    /**
     * Look up the variable information based on the combo box editor
     * contents, which may be a name, "number - name", or a numeric
     * index optionally followed by L for a long word.
     *
     * @return the matched MdbVariableInfo, else null.
     */
    private MdbVariableInfo findManualVariableInfo() {
        JComboBox cb    = cbManualVariable;
        Object    item  = cb.getSelectedItem();
        JTextField tf   = (JTextField) cb.getEditor().getEditorComponent();
        String    sItem = tf.getText();

        // If sItem is already the name associated with item, then done.
        if (item instanceof MdbVariableInfo) {
            MdbVariableInfo info = (MdbVariableInfo) item;
            // Shortcut: the editor still shows exactly the selected entry's text, so no parsing is
            // needed.
            if (sItem.equals(info.toString())) {
                return info;
            }
        }
        // Parse out the string to obtain either a number or name.
        Integer mdbIndex = null;
        String  name     = null;
        boolean longWord = false;

        // Check for num - name.
        // Return null if the name part is a number.
        Matcher m = reManualVariableNumDashName.matcher(sItem);
        if (m.matches()) {
            try {
                // The digits can still overflow int, for example "99999999999". That case is
                // rejected rather than thrown.
                mdbIndex = Integer.parseInt(m.group(1));
            } catch (NumberFormatException ex) {
            	return null;
            }
            // Indexes are limited to 0..65535. The pattern only admits digits, so the value is
            // never negative.
            if (mdbIndex > 0xffff) {
            	return null;
            }
            name = m.group(2);
            // A name part that is itself a number, as in "12 - 40", is rejected instead of being
            // treated as a name.
            if (reManualVariableNumber.matcher(name).matches()) {
            	return null;
            }
        }
        // Check for num or name.
        else {
            m = reManualVariableNumberOrName.matcher(sItem);
            if (m.matches()) {
            	String s = m.group(1);
                Matcher mNumber = reManualVariableNumber.matcher(s);
                // Handle the number case:
                if (mNumber.matches()) {
                    try {
                        mdbIndex = Integer.parseInt(mNumber.group(1));
                    } catch (NumberFormatException ex) {
                    	return null;
                    }
                    // Item numbers start at 1, so 0 names no register.
                    if (mdbIndex < 1 || mdbIndex > 0xffff) {
                    	return null;
                    }
                    // "100L" gives index 100 as a long word. "100" gives a short word.
                    longWord = !mNumber.group(2).isEmpty();
                }
                // Handle the name case.
                else {
                    name = m.group(1);
                }
            }
        }
        // If there is a name, look it up and check any mdb index against it.
        if (name != null) {
            // Lookup is case-insensitive. The map is keyed by lower-case names.
            MdbVariableInfo info = 
                    RadioMdbInfo.mdbVariableInfoByLowerNameMap.get(name.toLowerCase());
            if (info == null) {
                return null;
            }
            // If name and number match then return name match.
            // Otherwise fail.
            if ((mdbIndex == null) || (mdbIndex == info.index)) {
                return info;
            }
            else {
                return null;
            }
        }
        // Otherwise, try the reference by mdb index number
        // and long word check.
        if (mdbIndex != null) {
            // A bare number has no table entry, so an unnamed entry is built from the index and
            // the L flag alone.
            return new MdbVariableInfo(null, mdbIndex, longWord, false);
        }
        // else give up.
        return null;
    }

    /**
     * Transform user-entered numeric value into a value.
     *
     * @param text - text to decode
     * @param longWord - true to allow the long word range.
     * @return the decoded value, else null.
     */
    private Long decodeManualValue(String text, boolean longWord) {
        boolean valueValid = true;
        long value = 0L;
        // The short range covers both the signed and unsigned readings of a 16-bit word,
        // -32768..65535. The long range does the same for 32 bits.
        long minValue = -32768L;
        long maxValue = 65535L;
        if (longWord) {
            minValue = -2147483648L;
            maxValue = 4294967295L;
        }

        /* Decode the number.  Allow hex and decimal forms. */
        try {
            // Long.decode accepts "0x1F" and "#1F" as hex, and a leading 0 as octal, so "010" is
            // 8. Empty or non-numeric text fails here and gives null.
            value = Long.decode(text.trim());
        } catch (NumberFormatException exc) {
            valueValid = false;
        }

        /* Check the value against short or word range. */
        if (!valueValid || (value > maxValue) || (value < minValue)) {
            return null;
        }
        return new Long(value);
    }

    /**
     * Write data to configuration item at 'num'
     * using current connect host.  Report errors
     * on statusbar.
     */
    private void writeShort(int num, int value) {
    	PluginInterface pluginInterface = PluginRegistry.getInterface();
        try {
            String hostname = pluginInterface.getConnectIpAddress();
            // The standard Modbus TCP port is passed as the default port.
            HostColonPort hcp = new HostColonPort(hostname, RadioConfigInterface.DEFAULT_MODBUS_TCP_PORT);
    
            InetAddress addr = InetAddress.getByName(hcp.hostname);
            TCPMasterConnection con = new TCPMasterConnection(addr);
            con.setPort(hcp.port);
            // A new connection is opened for each single-register operation.
            con.connect();
    
            try {
                // Item numbers start at 1 and Modbus register references start at 0, so item 1 is
                // register 0.
                int ref = num - 1;
                SimpleRegister reg = new SimpleRegister(value);
    
                WriteSingleRegisterRequest req =
                  new WriteSingleRegisterRequest(ref, reg);
    
                ModbusTCPTransaction trans = new ModbusTCPTransaction(con);
                trans.setRequest(req);
                trans.execute();
            } finally {
                // The connection is closed even when the transaction throws.
                con.close();
            }
        } catch (Exception ex) {
            logger.error("Error on Modbus write:", ex);
            reportError("Error writing!");
        }
    }
    
    /**
     * Read data from configuration item at 'num' using 
     * current connect host.  Report errors on statusbar.
     * 
     * @return value of short at num, or Integer.MIN_VALUE on error.
     */
    private int readShort(int num) {
    	PluginInterface pluginInterface = PluginRegistry.getInterface();
        try {
            int value = 0;
            String hostname = pluginInterface.getConnectIpAddress();
            HostColonPort hcp = new HostColonPort(hostname, RadioConfigInterface.DEFAULT_MODBUS_TCP_PORT);
    
            InetAddress addr = InetAddress.getByName(hcp.hostname);
            TCPMasterConnection con = new TCPMasterConnection(addr);
            con.setPort(hcp.port);
            con.connect();
    
            try {
                int ref = num - 1;
    
                ReadMultipleRegistersRequest req =
                  new ReadMultipleRegistersRequest(ref, 1);
    
                ModbusTCPTransaction trans = new ModbusTCPTransaction(con);
                trans.setRequest(req);
                trans.execute();
    
                ReadMultipleRegistersResponse res = 
                        (ReadMultipleRegistersResponse) trans.getResponse();
                // Register values are 0..65535, so the Integer.MIN_VALUE error result can never be
                // mistaken for data.
                value = res.getRegisterValue(0);
            } finally {
                con.close();
            }
            return value;
        } catch (Exception ex) {
            logger.error("Error on Modbus read:", ex);
            reportError("Error reading!");
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Report error by displaying something in the status bar.
     */
    private void reportError(String text) {
    	PluginInterface pluginInterface = PluginRegistry.getInterface();
        pluginInterface.setStatusBarText(text);
    }

    /**
     * Create this panel's components.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        panelManualGetSet = new javax.swing.JPanel();
        cbManualVariable = new javax.swing.JComboBox();
        bManualGet = new javax.swing.JButton();
        bManualSet = new javax.swing.JButton();
        tManualValue = new javax.swing.JTextField();
        fileUploadPanel = new com.tordatra.agilitygui.FileUploadPanel();

        panelManualGetSet.setBorder(javax.swing.BorderFactory.createTitledBorder("Manual Get/Set"));

        cbManualVariable.setEditable(true);
        cbManualVariable.setToolTipText("Enter a name or index value, or choose a variable from the list."); // NOI18N
        cbManualVariable.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbManualVariableActionPerformed(evt);
            }
        });

        ResourceBundle bundle = ResourceBundle.getBundle("com/tordatra/agilitygui/Bundle");
        bManualGet.setText(bundle.getString("MaintenanceTabPanel.bManualGet.text")); // NOI18N
        bManualGet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bManualGetActionPerformed(evt);
            }
        });

        bManualSet.setText(bundle.getString("MaintenanceTabPanel.bManualSet.text")); // NOI18N
        bManualSet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bManualSetActionPerformed(evt);
            }
        });

        tManualValue.setToolTipText("Enter a decimal or hexadecimal (with 0x prefix) value.");

        javax.swing.GroupLayout panelManualGetSetLayout = new javax.swing.GroupLayout(panelManualGetSet);
        panelManualGetSet.setLayout(panelManualGetSetLayout);
        panelManualGetSetLayout.setHorizontalGroup(
            panelManualGetSetLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelManualGetSetLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelManualGetSetLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cbManualVariable, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tManualValue, javax.swing.GroupLayout.PREFERRED_SIZE, 76, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(panelManualGetSetLayout.createSequentialGroup()
                        .addComponent(bManualGet)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bManualSet)))
                .addContainerGap(296, Short.MAX_VALUE))
        );
        panelManualGetSetLayout.setVerticalGroup(
            panelManualGetSetLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelManualGetSetLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbManualVariable, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tManualValue, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelManualGetSetLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(bManualGet)
                    .addComponent(bManualSet))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(panelManualGetSet, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(fileUploadPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelManualGetSet, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fileUploadPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    private void cbManualVariableActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbManualVariableActionPerformed
        if (completeManualVariableField()) {
            tManualValue.requestFocusInWindow();
        }
        updateManualButtonsEnabled();
    }//GEN-LAST:event_cbManualVariableActionPerformed

    private void bManualGetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bManualGetActionPerformed
        // This first syncs the selected item with the editor text, so the entry read below matches
        // what was typed.
        completeManualVariableField();
        MdbVariableInfo entry = (MdbVariableInfo) cbManualVariable.getSelectedItem();
        long value;
        if (entry.isLong) {
            // A long word occupies two registers: the low half at index and the high half at
            // index+1. For example, lo 0x5678 and hi 0x1234 give 0x12345678.
            int valueLo = readShort(entry.index+0);
            int valueHi = readShort(entry.index+1);
            // The value starts at the error marker, so a failure of either read leaves the field
            // empty.
            value = Integer.MIN_VALUE;
            if (valueLo != Integer.MIN_VALUE &&
                valueHi != Integer.MIN_VALUE) 
            {
                value = ((long) valueLo) + (((long) valueHi) << 16);
            }
        }
        else {
            value = readShort(entry.index);
        }
        // A combined long word is 0..0xFFFFFFFF and never negative, so it cannot collide with the
        // marker.
        if (value != Integer.MIN_VALUE) {
            // Signed values use two's complement. 0xFFFF becomes -1 for a short word, and
            // 0x80000000 becomes -2147483648 for a long word.
            long offset = entry.isLong ? 0x100000000L : 0x00010000L;
            if (entry.isSigned & (value >= offset/2)) {
                value -= offset;
            }
            tManualValue.setText(Long.toString(value));
        }
        else {
            tManualValue.setText("");
        }
    }//GEN-LAST:event_bManualGetActionPerformed

    private void bManualSetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bManualSetActionPerformed
        completeManualVariableField();
        MdbVariableInfo info  = (MdbVariableInfo) cbManualVariable.getSelectedItem();
        
        /* Note that the UI logic throughout makes sure the following
         * 'get value' method decodes the value properly.
         */
        long value = decodeManualValue(tManualValue.getText(), info.isLong);
        
        if (info.isLong) {
            value &= 0xFFFFFFFFL;
            // The low word goes to index and the high word to index+1. For example, 0x12345678
            // writes 0x5678 then 0x1234. These are two separate writes, so a failure on the second
            // leaves the first already written.
            writeShort(info.index+0, (int) (value & 0xFFFF));
            writeShort(info.index+1, (int) (value>>16));
        }
        else {
            // Masking maps a negative short to its 16-bit pattern. For example, -1 is written as
            // 65535.
            value &= 0xFFFF;
            writeShort(info.index, (int) value);
        }

    }//GEN-LAST:event_bManualSetActionPerformed

    private javax.swing.JButton bManualGet;
    private javax.swing.JButton bManualSet;
    private javax.swing.JComboBox cbManualVariable;
    private javax.swing.JPanel panelManualGetSet;
    private com.tordatra.agilitygui.FileUploadPanel fileUploadPanel;
    private javax.swing.JTextField tManualValue;
    // End of variables declaration//GEN-END:variables

}
