package com.tordatra.agilitygui;

import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.agility.rci.RadioModbusPingCallback;
import com.tordatra.agilitygui.RadioDiscoveryProtocol.EmsNetInfoResponse;
import com.tordatra.agilitygui.RadioDiscoveryProtocol.RadioDiscoveryResponseListener;
import com.tordatra.agilitygui.RadioDiscoveryProtocol.UnitInfo;

import java.awt.CardLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI support for discovering radios and setting which one is selected. The
 * sequence of steps performed by this in response to a broadcast message is:
 * <ul>
 * <li>Add the radio to the list of available radios that will be displayed</li>
 * <li>Test TCP connectivity to the radio</li>
 * <li>If TCP connection test fails, allow user to change the IP address of
 *     the radio in a box that pre-fills with a reasonable guess</li>
 * <li>Make radio's IP address the 'selected' radio in the GUI</li>
 * </ul>
 */
public class RadioDiscoveryPanel extends javax.swing.JPanel
    implements RadioDiscoveryResponseListener
{
    private final Logger logger =
        LoggerFactory.getLogger(RadioDiscoveryPanel.class);

    /**
     * Observable property: Name of the property which, when changed, indicates
     * that the user has selected an available radio.
     */
    public final static String SELECTED_UNIT_PROPERTY = "selectedUnit";

    /**
     * Observable property: Name of the property which, when changed, indicates
     * that the user has canceled the search for available radios.
     */
    public final static String SEARCH_CANCELED_PROPERTY = "searchCanceled";

    /**
     * Arbitrary but fixed token value for filtering while listening
     * consistently to EMSNetInfo broadcasts in this panel
     */
    final static int FIXED_GET_NET_INFO_TOKEN = 0x46474E49;

    /**
     * Changed only by publishSelectedUnit and startDiscovery, and each change fires
     * SELECTED_UNIT_PROPERTY.
     */
    private UnitInfo selectedUnit = null;
    private boolean searchCanceled = false;

    /**
     * Variable that's set while user is involved in changing the IP address or
     * waiting for ping results. Can't use selectedUnit for that because it is
     * only updated with similar semantics that an 'ok' or 'cancel' button in a
     * "modal" dialog would have.
     */
    private UnitInfo internalSelectedUnit = null;

    /**
     * Simply the first IPv4 address with a network prefix shorter than 31
     * bits on the network interface associated with the local host address.
     */
    private InterfaceAddress ifAddress = null;

    private RadioDiscoveryProtocol disco;
    private final DefaultListModel listModel;
    private boolean discovering = false;
    private Timer requestTimer;
    private Timer searchTimeoutTimer;
    private ArrayList<UnitInfo> units;
    private RadioConfigInterface rci;

    /** Creates new form RadioDiscoveryPanel */
    public RadioDiscoveryPanel()
    {
        // Must run first, because the components used below are created there.
        initComponents();

        listModel = new DefaultListModel();
        listUnitsList.setModel(listModel);
        // A negative index means the selection was cleared, and nothing happens.
        listUnitsList.addListSelectionListener(
                new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                int i = listUnitsList.getSelectedIndex();
                if (i >= 0)
                    handleUnitListSelection(i);
            }
        });
        units = new ArrayList<>();

        // Initialize a timer that will send EMSNetInfo request broadcasts at
        // the indicated repeat interval.
        requestTimer = new Timer(5000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try {
                    disco.sendGetNetInfoRequest(0, FIXED_GET_NET_INFO_TOKEN);
                } catch (Exception ex) {
                    logger.error("sendGetNetInfoRequest:", ex);
                }
            }
        });
        // The first broadcast goes out 300 ms after start, then one goes out every 5 seconds until
        // stopDiscovery.
        requestTimer.setInitialDelay(300);

        // One-shot 5 second timer. addToUnitList stops it on the first response; otherwise it
        // switches to the NoUnits card. Requests keep going out, so a later response switches back
        // to UnitList.
        searchTimeoutTimer = new Timer(5000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                handleSearchTimeout();
            }
        });
        searchTimeoutTimer.setRepeats(false);
        tNewIpAddress.getDocument().addDocumentListener(new DocChangeListener() {
            @Override
            public void update(DocumentEvent evt)
            {
                updateApplyButtonEnabled();
            }
        });
    }

    /**
     * Method that can be called after instatiation to give this panel a
     * reference to the RadioDiscoveryProtocol instance that it should use to
     * invoke desired actions.
     *
     * @param disco Radio config protocol support used by this panel
     */
    void setRadioDiscoveryProtocol(RadioDiscoveryProtocol disco)
    {
        // Must be set before startDiscovery; until then startDiscovery and Apply do nothing.
        this.disco = disco;
    }

    /**
     * Method that can be called after instatiation to give this panel a
     * reference to the RadioConfigInterface instance that it should use to
     * invoke desired actions.
     *
     * @param rci Radio config protocol support used by this panel
     */
    void setRadioConfigInterface(RadioConfigInterface rci)
    {
        // Must be set before a list row is picked, because the ping goes through it.
        this.rci = rci;
    }

    /**
     * Comparator used to order UnitInfo objects by their serial numbers
     */
    class UnitSerialNumberComparator implements Comparator<UnitInfo>
    {
        public int compare(UnitInfo o1, UnitInfo o2)
        {
            // Orders units by ascending serial number, which is the order binarySearch relies on
            // in units.
            return o1.serialNumber - o2.serialNumber;
        }
    }

    /**
     * Use EDT thread to handle UDP messages without creating thread
     * overhead or explicitly synchronizing access to the
     * <code>units</code> array.  The actual work is done in
     * handleResponseInEDT().
     */
    @Override
    public void handleResponse(final EmsNetInfoResponse netInfo)
    {
        // The listener can be called off the EDT. Every read and write of units and listModel
        // happens on the EDT, so no locking is needed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // The token is checked on the EDT, and only replies carrying
                // FIXED_GET_NET_INFO_TOKEN are handled. Replies to requests sent with other tokens
                // are dropped here.
                if (netInfo.token != FIXED_GET_NET_INFO_TOKEN)
                    return;
                handleResponseInEDT(netInfo);
            }
        });
    }

    /**
     * Handles an incoming packet from a radio. Prevents duplicates and adds to
     * the list any radios not yet known to the panel
     *
     * @param netInfo Incoming EmsNetInfoResponse to process
     */
    private void handleResponseInEDT(EmsNetInfoResponse netInfo)
    {
        // Responses queued through invokeLater can still arrive after stopDiscovery has removed
        // the listener. This check drops them.
        if (!discovering)
            return;

        UnitInfo unit = new UnitInfo();
        unit.serialNumber = netInfo.unit;
        unit.ip = netInfo.ip;
        String ip = unit.ip;

        // Use binary search to retrieve the unit with our serial number from
        // the 'units;' array. It has to either be in there or not in there, and
        // 'units' always contains the object that is also in the GUI.
        UnitSerialNumberComparator cmp = new UnitSerialNumberComparator();
        // Binary search is only valid because units stays sorted by serial number. A negative
        // result encodes the insertion point as -(point) - 1, so -3 means insert at index 2, which
        // keeps the order.
        int bsIndex = Collections.binarySearch(units, unit, cmp);
        if (bsIndex >= 0)
            unit = units.get(bsIndex);
        else
            units.add(-bsIndex - 1, unit);

        // A repeat broadcast from a known radio with an unchanged address returns before the list
        // model is touched. This keeps the periodic requests from redrawing identical rows.
        if (bsIndex >= 0 && ip.equals(unit.ip))
        {
            // If we found this unit in the list and the IP address reported by
            // this discovery message matches the IP address already stored for
            // the radio, don't let the visuals annoyingly flicker whilst they
            // 'update with identical data'
            return;
        }

        // When the unit was found, unit is the stored object still holding its old address, so the
        // reported address has to be copied onto it here.
        unit.ip = ip;
        // bsIndex is passed on unchanged. A found unit replaces its row in place, and a new unit
        // is inserted at the same decoded position it got in units.
        addToUnitList(bsIndex, unit);
    }

    /**
     * Attempts to find the most closely-matching interface address for the
     * local IP address, taking into account the network prefix length for
     * sanity-checking our guess about the correct IP address.
     */
    private void updateIfAddress()
    {
        // Cleared first so that a lookup failure leaves no address from an earlier run behind.
        ifAddress = null;
        NetworkInterface networkInterface;
        try {
            InetAddress localHost = Inet4Address.getLocalHost();
            networkInterface = NetworkInterface.getByInetAddress(localHost);
        } catch (IOException ex) {
            logger.error("updateIfAddress:", ex);
            return;
        }
        // No interface carries the local host address
        if (networkInterface == null)
            return;
        for (InterfaceAddress a: networkInterface.getInterfaceAddresses())
        {
            // Skips IPv6 entries, and skips /31 and /32 entries, which leave no usable range of
            // host addresses to guess from. The first remaining IPv4 entry wins.
            if ((a.getAddress() instanceof Inet4Address) &&
                a.getNetworkPrefixLength() < 31)
            {
                ifAddress = a;
                break;
            }
        }
    }

    /**
     * Make a guess about the IP address the user wants to use in this case,
     * and prefill fields accordingly so that the user doesn't have to type
     * much
     */
    private void prefillNewIpAddress()
    {
        tNewIpAddress.setText("");
        updateIfAddress();
        if (ifAddress == null)
            return;
        int netBits = ifAddress.getNetworkPrefixLength();
        byte[] b = ifAddress.getAddress().getAddress();
        String hint = "";
        if (netBits >= 24)
            hint = String.format("%d.%d.%d.", b[0] & 0xff, b[1] & 0xff,
                                 b[2] & 0xff);
        else if (netBits >= 16)
            hint = String.format("%d.%d.", b[0] & 0xff, b[1] & 0xff);
        else if (netBits >= 8)
            hint = String.format("%d.", b[0] & 0xff);
        tNewIpAddress.setText(hint);
    }

    /**
     * Regular expression used to validate an IPv4 dotted quad address string
     */
    final static Pattern reDottedQuad = Pattern.compile(
            "^\\s*"
            + "(([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}" // 0-255 + '.'
            + "([1-9]?\\d|1\\d\\d|2[0-4]\\d|25[0-5])"         // 0-255
            + "\\s*$"
    );

    /**
     * Called on document changes to user-editable text fields on this panel,
     * in order to determine if the "Apply" button should be enabled and
     * enable or disable it accordingly
     */
    private void updateApplyButtonEnabled()
    {
        boolean good = reDottedQuad.matcher(tNewIpAddress.getText()).matches();
        bApply.setEnabled(good);
    }

    /**
     * Accessor for the user's selected radio
     *
     * @return The selected radio, or null if the user has not completed this
     *         process yet during this dialog, or canceled the discovery
     */
    public UnitInfo getSelectedUnit()
    {
        return selectedUnit;
    }

    /*************************************************************************
     * UI actions and event handlers
     *************************************************************************/

    /**
     * Called when the user selects a line in the unit list
     */
    private void handleUnitListSelection(int index)
    {
        // Indexes past the end of units are ignored.
        if (index >= units.size())
            return;
        // Only one radio can be under test or address editing at a time. Once set, further list
        // clicks are ignored until startDiscovery clears internalSelectedUnit.
        if (internalSelectedUnit != null)
            return;
        internalSelectedUnit = units.get(index);

        // Reset default UI state before running a modbus ping
        panelNewIpAddress.setVisible(false);
        bApply.setVisible(false);
        labelIpAddress.setText(internalSelectedUnit.ip);
        busyIconPanel.startAnimation();
        CardLayout cl = (CardLayout) getLayout();
        cl.show(this, "PingTest");

        // The callback may run on another thread, so the result is handed back to the EDT. A ping
        // error is only logged; the outcome depends solely on pingSuccess.
        rci.modbusPing(internalSelectedUnit.ip, new RadioModbusPingCallback()
        {
            @Override
            public void call(final Throwable err, final boolean pingSuccess)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (err != null)
                            logger.debug("modbusPing:", err);
                        handlePingResult(pingSuccess);
                    }
                });
            }
        });
    }

    /**
     * Called from an asynchronous ping response callback
     */
    private void handlePingResult(boolean success)
    {
        System.out.println("handlePingResult");
        busyIconPanel.stopAnimation();
        // On success the unit is published at once, unless the search was canceled, and the panel
        // stays on the PingTest card.
        if (success)
        {
            if (!searchCanceled)
                publishSelectedUnit();
            return;
        }
        // The failure path hides the busy icon and rewrites the label. startDiscovery restores
        // both for the next run.
        busyIconPanel.setVisible(false);
        labelTestingConnection.setText("Connection test failed for");

        panelNewIpAddress.setVisible(true);
        bApply.setVisible(true);
        tNewIpAddress.requestFocusInWindow();
        // prefillNewIpAddress also refreshes ifAddress, and the Apply handler later reads its
        // prefix length to build the netmask.
        prefillNewIpAddress();
    }

    /**
     * Fires property change event to announce {@link #SELECTED_UNIT_PROPERTY}
     */
    private void publishSelectedUnit()
    {
        // The previous value is captured before the overwrite so that listeners receive the old
        // and the new unit.
        UnitInfo oldSelectedUnit = selectedUnit;
        selectedUnit = internalSelectedUnit;
        firePropertyChange(
                SELECTED_UNIT_PROPERTY, oldSelectedUnit, selectedUnit);
    }

    /**
     * Called when the search timer pops
     */
    private void handleSearchTimeout()
    {
        CardLayout cl = (CardLayout) getLayout();
        cl.show(this, "NoUnits");
    }

    /**
     * Decide if we should update or add a UnitInfo structure to the list. This
     * is determined by whether the index is <code>>= 0</code>
     *
     * @param index either the index of the unit to update or, if less than
     *              zero, the encoded location to insert it
     * @param element Element to insert into the list model
     */
    private void addToUnitList(int index, UnitInfo element)
    {
        if (index >= 0)
            listModel.setElementAt(element, index);
        else
            listModel.add(-index - 1, element);
        // Any response, whether new or an update, ends the no-units timeout and shows the list,
        // unless a unit is under test or address editing.
        searchTimeoutTimer.stop();
        CardLayout cl = (CardLayout) getLayout();
        if (internalSelectedUnit == null)
            cl.show(this, "UnitList");
    }

    /**
     * Initiates the actual discovery process
     */
    public void startDiscovery()
    {
        // Ignored while a search is running, or before setRadioDiscoveryProtocol has supplied a
        // protocol instance.
        if (discovering || disco == null)
            return;

        // Clears both the published and the in-progress selection, so a new search starts with no
        // unit chosen and list clicks are accepted again.
        UnitInfo oldSelectedUnit = selectedUnit;
        selectedUnit = null;
        internalSelectedUnit = null;
        firePropertyChange(SELECTED_UNIT_PROPERTY, oldSelectedUnit, selectedUnit);

        boolean oldSearchCanceled = searchCanceled;
        searchCanceled = false;
        if (searchCanceled != oldSearchCanceled)
            firePropertyChange(SEARCH_CANCELED_PROPERTY, oldSearchCanceled, searchCanceled);

        // Reset the "Stage 1" UI elements for unit discovery
        busyIconPanel.stopAnimation();
        // Restores the busy icon and label that a failed ping hid or changed.
        busyIconPanel.setVisible(true);
        labelTestingConnection.setText("Testing connection to");

        CardLayout cl = (CardLayout) getLayout();
        cl.show(this, "UnitList");
        searchTimeoutTimer.start();

        listModel.clear();
        listModel.addElement("");
        listUnitsList.clearSelection();

        // units must be emptied before the listener is attached, so the sorted order and the list
        // model are rebuilt together from nothing.
        units.clear();

        // discovering is set before the listener is added, so the first queued response is not
        // dropped by handleResponseInEDT.
        discovering = true;
        disco.addResponseListener(this);
        requestTimer.start();
    }

    /**
     * Stops an active discovery process. This merely stops outbound broadcasts
     * and detaches event handlers; it does not reset any UI elements.
     */
    public void stopDiscovery()
    {
        // Safe to call repeatedly; a second call returns here.
        if (!discovering)
            return;
        // Leaves the cards, the list and searchTimeoutTimer as they are.
        disco.removeResponseListener(this);
        discovering = false;
        requestTimer.stop();
    }

    /** This method is called from within the constructor to initialize the form. */
    private void initComponents()
    {
        panelUnitList = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        listUnitsList = new javax.swing.JList()
        ;
        panelPingTest = new javax.swing.JPanel();
        labelTestingConnection = new javax.swing.JLabel();
        busyIconPanel = new com.tordatra.agilitygui.BusyIconPanel();
        labelIpAddress = new javax.swing.JLabel();
        panelPingTestButtons = new javax.swing.JPanel();
        bCancel = new javax.swing.JButton();
        bApply = new javax.swing.JButton();
        panelPingTestAddress = new javax.swing.JPanel();
        panelNewIpAddress = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        tNewIpAddress = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        panelNoUnits = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();

        // The card names added below ("UnitList", "PingTest", "NoUnits") are the ones passed to
        // CardLayout.show elsewhere in this class.
        setLayout(new java.awt.CardLayout());

        jScrollPane1.setViewportView(listUnitsList);

        javax.swing.GroupLayout panelUnitListLayout = new javax.swing.GroupLayout(panelUnitList);
        panelUnitList.setLayout(panelUnitListLayout);
        panelUnitListLayout.setHorizontalGroup(
            panelUnitListLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        panelUnitListLayout.setVerticalGroup(
            panelUnitListLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );

        add(panelUnitList, "UnitList");

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/tordatra/agilitygui/Bundle"); // NOI18N
        labelTestingConnection.setText(bundle.getString("RadioDiscoveryPanel.labelTestingConnection.text")); // NOI18N

        labelIpAddress.setFont(new java.awt.Font("Tahoma Bold", 1, 18));
        labelIpAddress.setText(bundle.getString("RadioDiscoveryPanel.labelIpAddress.text")); // NOI18N

        bCancel.setText(bundle.getString("RadioDiscoveryPanel.bCancel.text")); // NOI18N
        bCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bCancelActionPerformed(evt);
            }
        });

        bApply.setText(bundle.getString("RadioDiscoveryPanel.bApply.text")); // NOI18N
        bApply.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bApplyActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelPingTestButtonsLayout = new javax.swing.GroupLayout(panelPingTestButtons);
        panelPingTestButtons.setLayout(panelPingTestButtonsLayout);
        panelPingTestButtonsLayout.setHorizontalGroup(
            panelPingTestButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelPingTestButtonsLayout.createSequentialGroup()
                .addContainerGap(246, Short.MAX_VALUE)
                .addComponent(bApply)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bCancel))
        );
        panelPingTestButtonsLayout.setVerticalGroup(
            panelPingTestButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelPingTestButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(bCancel)
                .addComponent(bApply))
        );

        jLabel2.setText(bundle.getString("RadioDiscoveryPanel.jLabel2.text")); // NOI18N
        jLabel2.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        jLabel3.setText(bundle.getString("RadioDiscoveryPanel.jLabel3.text")); // NOI18N

        javax.swing.GroupLayout panelNewIpAddressLayout = new javax.swing.GroupLayout(panelNewIpAddress);
        panelNewIpAddress.setLayout(panelNewIpAddressLayout);
        panelNewIpAddressLayout.setHorizontalGroup(
            panelNewIpAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
            .addGroup(panelNewIpAddressLayout.createSequentialGroup()
                .addGroup(panelNewIpAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tNewIpAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 154, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        panelNewIpAddressLayout.setVerticalGroup(
            panelNewIpAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelNewIpAddressLayout.createSequentialGroup()
                .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tNewIpAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        javax.swing.GroupLayout panelPingTestAddressLayout = new javax.swing.GroupLayout(panelPingTestAddress);
        panelPingTestAddress.setLayout(panelPingTestAddressLayout);
        panelPingTestAddressLayout.setHorizontalGroup(
            panelPingTestAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(panelNewIpAddress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        panelPingTestAddressLayout.setVerticalGroup(
            panelPingTestAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(panelNewIpAddress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout panelPingTestLayout = new javax.swing.GroupLayout(panelPingTest);
        panelPingTest.setLayout(panelPingTestLayout);
        panelPingTestLayout.setHorizontalGroup(
            panelPingTestLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelPingTestLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelPingTestLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(labelIpAddress, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addGroup(panelPingTestLayout.createSequentialGroup()
                        .addComponent(busyIconPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(labelTestingConnection, javax.swing.GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE))
                    .addComponent(panelPingTestButtons, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelPingTestAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelPingTestLayout.setVerticalGroup(
            panelPingTestLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelPingTestLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelPingTestLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(busyIconPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelTestingConnection))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelIpAddress)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelPingTestAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(2, 2, 2)
                .addComponent(panelPingTestButtons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        add(panelPingTest, "PingTest");

        jLabel1.setText(bundle.getString("RadioDiscoveryPanel.jLabel1.text")); // NOI18N
        jLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        javax.swing.GroupLayout panelNoUnitsLayout = new javax.swing.GroupLayout(panelNoUnits);
        panelNoUnits.setLayout(panelNoUnitsLayout);
        panelNoUnitsLayout.setHorizontalGroup(
            panelNoUnitsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelNoUnitsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addContainerGap())
        );
        panelNoUnitsLayout.setVerticalGroup(
            panelNoUnitsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelNoUnitsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
                .addContainerGap())
        );

        add(panelNoUnits, "NoUnits");
    }// </editor-fold>//GEN-END:initComponents

    /*************************************************************************
     * Event handlers
     *************************************************************************/

    private void bCancelActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_bCancelActionPerformed
    {//GEN-HEADEREND:event_bCancelActionPerformed
        // Broadcasting stops before the cancel is announced, so listeners reacting to the property
        // see discovery already stopped.
        stopDiscovery();
        boolean oldValue = searchCanceled;
        searchCanceled = true;
        firePropertyChange(SEARCH_CANCELED_PROPERTY, oldValue, searchCanceled);
    }//GEN-LAST:event_bCancelActionPerformed

    private void bApplyActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_bApplyActionPerformed
    {//GEN-HEADEREND:event_bApplyActionPerformed
        if (disco == null)
            return;

        String entry = tNewIpAddress.getText().trim();
        int ip;
        try {
            // The Apply button is only enabled for text matching reDottedQuad, so entry is an IPv4
            // literal. getByName then returns an Inet4Address without a name lookup. On failure
            // the handler beeps and nothing is sent.
            ip = RadioDiscoveryProtocol.convertInetAddressToInt(
                    (Inet4Address) InetAddress.getByName(entry));
        } catch (IOException ex) {
            Toolkit.getDefaultToolkit().beep();
            logger.error("Apply button action:", ex);
            return;
        }
        // Apply is only made visible after a failed ping of internalSelectedUnit, so it is set
        // whenever the button can be pressed.
        int serialNumber = internalSelectedUnit.serialNumber;
        // Falls back to a /24 netmask when no usable IPv4 interface address was found.
        int netBits = 24;
        if (ifAddress != null)
            netBits = ifAddress.getNetworkPrefixLength();
        // An arithmetic shift of 0x80000000 copies the sign bit, so it yields netBits leading
        // ones. For example, netBits 24 shifts by 23 and gives 0xFFFFFF00, and netBits 16 gives
        // 0xFFFF0000.
        int netmask = 0x80000000 >> (netBits - 1);
        int broadcast = ip | ~netmask;
        // A gateway of 0 is always sent.
        int gateway = 0;
        try {
            disco.sendSetNetInfoRequest(serialNumber, ip, netmask, broadcast,
                                        gateway);
        } catch (Exception ex) {
            logger.error("sendSetNetInfoRequest:", ex);
            return;
        }
        // The unit's address changes only after the request was sent. If sending throws, the unit
        // keeps its old address and nothing is published.
        internalSelectedUnit.ip = entry;
        publishSelectedUnit();
    }//GEN-LAST:event_bApplyActionPerformed

    public static void main(String[] args)
    {
        RadioDiscoveryPanel panel = new RadioDiscoveryPanel();
        // disco is never set on this instance, so the call returns at its first check.
        panel.bApplyActionPerformed(null);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bApply;
    private javax.swing.JButton bCancel;
    private com.tordatra.agilitygui.BusyIconPanel busyIconPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel labelIpAddress;
    private javax.swing.JLabel labelTestingConnection;
    private javax.swing.JList listUnitsList;
    private javax.swing.JPanel panelNewIpAddress;
    private javax.swing.JPanel panelNoUnits;
    private javax.swing.JPanel panelPingTest;
    private javax.swing.JPanel panelPingTestAddress;
    private javax.swing.JPanel panelPingTestButtons;
    private javax.swing.JPanel panelUnitList;
    private javax.swing.JTextField tNewIpAddress;
    // End of variables declaration//GEN-END:variables
}
