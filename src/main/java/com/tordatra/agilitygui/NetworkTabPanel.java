/*
 * Shows a live table of the radio nodes that one radio reports, with each node's RSSI and, once
 * discovered, its IP address and name. A one-second Swing timer drives everything on the event
 * dispatch thread. Each tick may start an asynchronous RSSI table read, sends at most one
 * discovery request, and expires stale addresses. RSSI results and discovery responses arrive on
 * other threads and are posted back with invokeLater, so nodeList, tickCounter and the table model
 * are only touched on the event dispatch thread. The radio config interface and the discovery
 * protocol must be set before Start is pressed.
 */
package com.tordatra.agilitygui;

import com.tordatra.agility.rci.RadioConfigInterface;
import com.tordatra.agility.rci.RadioReadRssiTableCallback;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultRowSorter;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkTabPanel extends javax.swing.JPanel
{

	/**
	 * Read nowhere in this class; display updates use the coarse or per-row events chosen in
	 * handleDiscoveryResponse and setNodeList.
	 */
	static private final boolean TABLE_FINE_GRAIN_UPDATE_EVENTS = false;
	static private final int tickMilliseconds = 1000;

	private javax.swing.JButton bNetworkMonitorStart;
	private javax.swing.JButton bNetworkMonitorStop;
	private javax.swing.JLabel jLabel48;
	private javax.swing.JLabel labelNetworkStatus;
	private javax.swing.JLabel labelNodeCount;
	private javax.swing.JTable table;
	private javax.swing.JPanel panelBottom;
	private javax.swing.JScrollPane tableScrollPane;

	/**
	 * Counted in timer ticks, which equal seconds only because tickMilliseconds is 1000.
	 */
	private static final int rssiTableUpdateInterval = 5; // seconds

	/**
	 * Gap between repeated requests to a node whose address is still unknown, so such nodes are
	 * asked again every tick.
	 */
	private static final int discoveryInitialRequestInterval = 1; // ticks
	/**
	 * Gap between refresh requests to a node that already has an address.
	 */
	private static final int discoveryRefreshRequestInterval = 240; // ticks
	/**
	 * A known address is dropped only after this many requests have gone unanswered since the last
	 * response.
	 */
	private static final int discoveryRefreshTimeoutCount = 3;
	/**
	 * Ticks to wait after the last unanswered request before the address is dropped.
	 */
	private static final int discoveryRefreshTimeoutInterval = 60;

	private static final String columnNames[] = {
		"Node", "RSSI (dBm)", "IP Address", "Name"
	};

	/**
	 * Each column holds a view object rather than a raw value, so the row sorter orders rows
	 * through that view's compareTo.
	 */
	private static final Class columnTypes[] = new Class[]
	{
		NodeEntry.NumberView.class,
		NodeEntry.RssiView.class,
		NodeEntry.AddressView.class,
		NodeEntry.NameView.class,
	};

	private static final boolean columnEditabilities[] = new boolean[]
	{ false, false, false, false, };

	/**
	 * Table model with fixed column names and classes and no editable cells; rows are vectors
	 * built by makeRowVector.
	 */
	private class MyTableModel
		extends DefaultTableModel
	{
		MyTableModel()
		{
			super(columnNames, 0);
		}

		@Override
		public Class getColumnClass(int columnIndex)
		{
			return columnTypes[columnIndex];
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return columnEditabilities[columnIndex];
		}
	}

	private final Logger logger = LoggerFactory.getLogger(NetworkTabPanel.class);

	/**
	 * Full-opacity foreground used while a read is running or an error is shown.
	 */
	private final Color colorLabelNetworkStatusActive;
	/**
	 * The same colour at one-eighth opacity, used for the idle countdown.
	 */
	private final Color colorLabelNetworkStatusIdle;

	private final Timer networkMonitorTimer;
	/**
	 * Kept in the same order as the table model rows, by ascending node index, so row i of the
	 * model and nodeList.get(i) are the same entry.
	 */
	private final List<NodeEntry> nodeList = new ArrayList<NodeEntry>();
	private final MyTableModel tableModel;
	/**
	 * Radio captured at Start; if the selected hostname later differs, the next read stops the
	 * monitor instead of querying a different radio.
	 */
	private String networkMonitorAddress;
	/**
	 * Counts timer ticks since the panel was built and is never reset, so all tick fields compare
	 * against it.
	 */
	private long tickCounter = 0;
	/**
	 * Tick at or after which the next RSSI read may start.
	 */
	private long rssiTableUpdateTick;
	/**
	 * True from the moment a read is issued until its result is handled; while true, no new read
	 * or countdown is shown.
	 */
	private boolean networkRssiReadActive;
	/**
	 * Message of the last failed read, or null; while set, the countdown display and discovery
	 * requests are suppressed.
	 */
	private String networkRssiReadError;
	private boolean networkMonitorActive = false;
	private boolean networkMonitorEnabled = false;
	private String hostname;
	private RadioConfigInterface rci;
	private RadioDiscoveryProtocol disco;
	private NodeNameByAddressFinder nodeNameByAddressFinder = null;
	private AddressSelectionListener addressSelectionListener = null;
	private EmsNetInfoResponseCallback emsNetInfoResponseCallback;

	/**
	 * Runs on whatever thread the config interface completes on, so the result is handed to the
	 * event dispatch thread.
	 */
	private final RadioReadRssiTableCallback radioReadRssiTableCallback = new RadioReadRssiTableCallback()
	{
		@Override
		public void call(final Throwable err, final List<Integer> words)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					finishRssiTableRead(err, words);
				}
			});
		}
	};

	/**
	 * Forwards each response to the external callback on the delivering thread, then updates the
	 * table on the event dispatch thread.
	 */
	private final RadioDiscoveryProtocol.RadioDiscoveryResponseListener radioDiscoveryResponseListener = new RadioDiscoveryProtocol.RadioDiscoveryResponseListener()
	{
		@Override
		public void handleResponse(final RadioDiscoveryProtocol.EmsNetInfoResponse netInfo)
		{
			// Notify the external callback first
			EmsNetInfoResponseCallback callback = emsNetInfoResponseCallback;
			if (callback != null) {
				callback.callback(netInfo);
			}
			// Process discovery event on event dispatch thread
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					handleDiscoveryResponse(netInfo);
				}
			});
		}
	};

	/**
	 * Matches only a full dotted quad of one to three digits per part; values above 255 still
	 * match.
	 */
	private static final Pattern reIpAddress = Pattern.compile("\\A\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\z");
	private static final Pattern reDot = Pattern.compile("\\.");

	private static Long ipToLong(String addr)
	{
		Long result = 0L;

		for (String octet : reDot.split(addr))
		{
			result = (result << 8) + Integer.parseInt(octet);
		}

		return result;
	}

	/**
	 * Locale-aware string comparison for the name column.
	 */
	private static final Collator collator = Collator.getInstance();

	/**
	 * One reported node: index is its position in the RSSI table, number its unit number, and the
	 * discovery fields track requests made by tick.
	 */
	private class NodeEntry
	{
		int index;
		int number;
		int rssi;
		String address = null;
		String name = null;
		long discoveryUpdateTick = -1;
		long discoveryRequestTick = -1;
		long discoveryRequestToken = -1;
		long discoveryRequestCount = 0;

		/**
		 * A node never asked is due now; one without an address is due one tick after its last
		 * request; one with an address is due 240 ticks after.
		 */
		long getNextDiscoveryRequestTick()
		{
			if (discoveryRequestTick < 0) {
				return tickCounter;
			}
			if (address == null) {
				return discoveryRequestTick + discoveryInitialRequestInterval;
			}
			// Refresh
			return discoveryRequestTick + discoveryRefreshRequestInterval;
		}

		final NumberView numberView = new NumberView();
		final RssiView rssiView = new RssiView();
		final AddressView addressView = new AddressView();
		final NameView nameView = new NameView();

		//
		// Table cell display objects containing a reference to this NodeEntry,
		// returned by JTable table model methods. This implementation provides
		// the comparison between NodeEntry objects.
		//

		class View
		{
			NodeEntry getEntry()
			{
				return NodeEntry.this;
			}
		}

		class NumberView
			extends View
			implements Comparable<NumberView>
		{
			@Override
			public String toString()
			{
				return Integer.toString(number);
			}

			@Override
			public int compareTo(NumberView o)
			{
				return Integer.valueOf(number).compareTo(
					Integer.valueOf(o.getEntry().number));
			}
		}

		class RssiView
			extends View
			implements Comparable<RssiView>
		{
			@Override
			public String toString()
			{
				return Integer.toString(rssi);
			}

			@Override
			public int compareTo(RssiView o)
			{
				return Integer.valueOf(rssi).compareTo(
					Integer.valueOf(o.getEntry().rssi));
			}

		}

		class AddressView
			extends View
			implements Comparable<AddressView>
		{
			@Override
			public String toString()
			{
				return (address == null) ? "" : address;
			}

			/**
			 * Entries with an address sort before those without; if either address is not a dotted
			 * quad the two count as equal.
			 */
			@Override
			public int compareTo(AddressView o)
			{
				String oAddress = o.getEntry().address;
				if (address == null && oAddress == null) {
					return 0;
				} else if (address != null && oAddress == null) {
					return -1;
				} else if (address == null && oAddress != null) {
					return 1;
				}
				if (!reIpAddress.matcher(address).matches()) {
					return 0;
				}
				if (!reIpAddress.matcher(oAddress).matches()) {
					return 0;
				}
				Long addressValue = ipToLong(address);
				Long oAddressValue = ipToLong(oAddress);
				return addressValue.compareTo(oAddressValue);
			}
		}

		class NameView
			extends View
			implements Comparable<NameView>
		{
			@Override
			public String toString()
			{
				return name;
			}

			/**
			 * Null names compare as empty strings.
			 */
			@Override
			public int compareTo(NameView o)
			{
				NodeEntry oe = o.getEntry();
				String oName = (oe.name != null) ? oe.name : "";
				String ownName = (name != null) ? name : "";
				return collator.compare(ownName, oName);
			}
		}
	}

	/**
	 * Order matters: initComponents must create the table and labels before the model, sorter and
	 * colours are taken from them.
	 */
	public NetworkTabPanel()
	{
		initComponents();

		tableModel = (MyTableModel) this.table.getModel();

		for (String name : columnNames) {
			this.table.getColumn(name).setCellRenderer(new NetworkCellRenderer());
		}

		// Starts sorted ascending by node number; sortsOnUpdates makes the sorter re-sort when
		// rows change.
		this.table.setAutoCreateRowSorter(true);
		DefaultRowSorter sorter = ((DefaultRowSorter) this.table.getRowSorter());
		sorter.toggleSortOrder(0);
		sorter.setSortsOnUpdates(true);

		Color fg = labelNetworkStatus.getForeground();
		colorLabelNetworkStatusActive = fg;
		// Copies the label colour with alpha 0.125 so the countdown appears faint.
		colorLabelNetworkStatusIdle = new Color(
			fg.getColorSpace(),
			fg.getColorComponents(null),
			0.125f);

		networkMonitorTimer = new Timer(tickMilliseconds, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				processTimerTick();
			}
		});

		// Brings buttons and labels to the idle state; disco is not touched because
		// networkMonitorActive is still false.
		stopNetworkMonitorTimer();

		this.table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				// Double-click selects a node's address; the view row is converted because sorting
				// reorders rows.
				if (me.getClickCount() == 2) {
					Point p = me.getPoint();
					int viewRow = NetworkTabPanel.this.table.rowAtPoint(p);
					// Ignore clicks outside of any row
					if (viewRow < 0) {
						return;
					}
					int row = NetworkTabPanel.this.table.convertRowIndexToModel(viewRow);
					// Column 0 holds the NumberView, whose entry is the row's NodeEntry.
					NodeEntry tNode = ((NodeEntry.View) tableModel.getValueAt(row, 0)).getEntry();

					if (addressSelectionListener != null) {
						// Nodes whose address is not yet known produce no selection.
						if (tNode.address != null) {
							addressSelectionListener.addressSelected(tNode.address);
						}
					}

				}
			}
		});
	}

	void setRadioConfigInterface(RadioConfigInterface rci)
	{
		this.rci = rci;
	}

	void setRadioDiscoveryProtocol(RadioDiscoveryProtocol disco)
	{
		this.disco = disco;
	}

	void setNodeNameByAddressFinder(NodeNameByAddressFinder finder)
	{
		this.nodeNameByAddressFinder = finder;
	}

	void setAddressSelectionListener(AddressSelectionListener listener)
	{
		this.addressSelectionListener = listener;
	}

	/**
	 * Sets the hostname of the radio to monitor.
	 *
	 * @param hostname the hostname.
	 */
	void setHostname(String hostname)
	{
		this.hostname = hostname;
		updateNetworkMonitorComponentsEnabled();
	}

	/**
	 * Resets the form to its initial state.
	 */
	void resetForm()
	{
		this.labelNetworkStatus.setText(" ");
		this.labelNetworkStatus.setToolTipText(null);
		this.labelNodeCount.setText("--");
	}

	/**
	 * Switching radios ends monitoring, since the monitor only reads the radio captured at Start.
	 */
	void selectedAddressChanged()
	{
		stopNetworkMonitorTimer();
		clearTable();
	}

	/**
	 * Requires disco and rci to be set. The first RSSI read is scheduled for the next tick, so the
	 * immediate tick below shows a one-dot countdown and the read starts one second later.
	 */
	private void startNetworkMonitorTimer()
	{
		networkMonitorActive = true;
		updateNetworkMonitorComponentsEnabled();
		clearTable();
		networkMonitorTimer.start();
		networkMonitorAddress = this.hostname;
		networkRssiReadActive = false;
		networkRssiReadError = null;
		rssiTableUpdateTick = tickCounter + 1;
		disco.addResponseListener(radioDiscoveryResponseListener);
		processTimerTick(); // Optimization: avoid wait for the first timer tick
	}

	/**
	 * The listener is removed only if it was added, which keeps the constructor's call from
	 * touching an unset disco.
	 */
	private void stopNetworkMonitorTimer()
	{
		if (networkMonitorActive) {
			disco.removeResponseListener(radioDiscoveryResponseListener);
		}
		networkMonitorActive = false;
		updateNetworkMonitorComponentsEnabled();
		clearTable();
		resetForm();
		networkMonitorTimer.stop();
	}

	void setNetworkMonitorEnabled(boolean b)
	{
		networkMonitorEnabled = b;
		updateNetworkMonitorComponentsEnabled();
	}

	/**
	 * Updates the enabled components.
	 */
	void updateNetworkMonitorComponentsEnabled()
	{
		// Start needs the panel enabled, no running monitor and a non-empty hostname; Stop needs a
		// running monitor.
		if (networkMonitorEnabled) {
			this.bNetworkMonitorStart.setEnabled(!networkMonitorActive
				&& this.hostname != null && !this.hostname.isEmpty());
			this.bNetworkMonitorStop.setEnabled(networkMonitorActive);
		} else {
			this.bNetworkMonitorStart.setEnabled(false);
			this.bNetworkMonitorStop.setEnabled(false);
		}
	}

	/**
	 * Clears the table contents.
	 */
	void clearTable()
	{
		// The model and nodeList are emptied together so they stay in step.
		DefaultTableModel t = (DefaultTableModel) this.table.getModel();
		t.setRowCount(0);
		nodeList.clear();
	}

	EmsNetInfoResponseCallback getEmsNetInfoResponseCallback()
	{
		return emsNetInfoResponseCallback;
	}

	void setEmsNetInfoResponseCallback(EmsNetInfoResponseCallback callback)
	{
		emsNetInfoResponseCallback = callback;
	}

	/**
	 * Built from a two-character unit repeated 7 times, then that result 7 times, giving 49 units,
	 * far more than the countdown ever needs.
	 */
	private static final String countdownDots;
	static {
		String s = "\u25A0 ";
		s = s + s + s + s + s + s + s;
		s = s + s + s + s + s + s + s;
		countdownDots = s;
	}

	// Timer tick - serialize processing on the event dispatch thread.
	private void processTimerTick()
	{
		updateRssiTableOnTick();
		sendDiscoveryRequestsOnTick();
		expireDiscoveriesOnTick();
		tickCounter++;
	}

	private void updateRssiTableOnTick()
	{
		// While a read is outstanding nothing happens, so reads never overlap.
		if (!networkRssiReadActive) {
			int countdown;
			if (tickCounter < rssiTableUpdateTick) {
				if (networkRssiReadError == null) {
					// With the update tick 3 ahead, countdown is 3 and the label shows the first 6
					// characters, three units.
					countdown = (int) (rssiTableUpdateTick - tickCounter);
					String s = countdownDots.substring(0, 2 * countdown);
					labelNetworkStatus.setForeground(
						colorLabelNetworkStatusIdle);
					labelNetworkStatus.setText(s);
				}
			} else {
				// The next read is scheduled from when this one starts; finishRssiTableRead moves
				// it again after a failure.
				rssiTableUpdateTick = tickCounter + rssiTableUpdateInterval;
				labelNetworkStatus.setForeground(
					colorLabelNetworkStatusActive);
				labelNetworkStatus.setText("Updating");
				labelNetworkStatus.setToolTipText(null);
				// If the chosen radio has changed since Start, stop rather than read a different
				// radio.
				if (networkMonitorAddress == null
					|| !networkMonitorAddress.equals(hostname)) {
					stopNetworkMonitorTimer();
					return;
				}
				networkRssiReadActive = true;
				networkRssiReadError = null;
				rci.readRssiTable(networkMonitorAddress, radioReadRssiTableCallback);
			}
		}
	}

	/**
	 * Sends at most one discovery request per tick, to the node that is due first.
	 */
	private void sendDiscoveryRequestsOnTick()
	{
		if (nodeList.isEmpty()) {
			return;
		}

		// After a failed read, discovery pauses until a read succeeds again.
		if (networkRssiReadError != null) {
			return;
		}

		NodeEntry node = Collections.min(nodeList, new NodeDiscoveryOrder());

		if (node.getNextDiscoveryRequestTick() <= tickCounter) {
			sendDiscoveryRequest(node);
		}
	}

	/**
	 * With node A never asked and node B asked, A comes first; two asked nodes due at ticks 50 and
	 * 45 put the second first; ties fall back to table index.
	 */
	private class NodeDiscoveryOrder
		implements
			Comparator<NodeEntry>
	{
		// Never-requested nodes first, then by next request tick, then by index
		@Override
		public int compare(NodeEntry ne1, NodeEntry ne2)
		{
			if (ne1.discoveryRequestTick >= 0
				&& ne2.discoveryRequestTick < 0) {
				return 1;
			}
			if (ne1.discoveryRequestTick < 0
				&& ne2.discoveryRequestTick >= 0) {
				return -1;
			}
			if (ne1.discoveryRequestTick >= 0
				&& ne2.discoveryRequestTick >= 0) {
				long diff = ne1.getNextDiscoveryRequestTick() - ne2.getNextDiscoveryRequestTick();
				if (diff != 0) {
					return Long.signum(diff);
				}
			}
			return Integer.signum(ne1.index - ne2.index);
		}
	}

	/**
	 * The token is fetched before sending, and the request fields are updated only after a
	 * successful send, so a node whose send throws stays due and is tried again next tick.
	 */
	private void sendDiscoveryRequest(NodeEntry node)
	{
		logger.debug("sendDiscoveryRequest to unit={}", node.number);
		long token = disco.getNewEmsToken();
		try {
			disco.sendGetNetInfoRequest(node.number, token);
		} catch (IOException ex) {
			logger.error("sendGetNetInfoRequest", ex);
			return;
		}
		node.discoveryRequestToken = token;
		node.discoveryRequestTick = tickCounter;
		node.discoveryRequestCount++;
	}

	/**
	 * Updates only the first node with the reported unit number. A response resets the unanswered
	 * count, so expiry restarts from zero.
	 */
	public void handleDiscoveryResponse(RadioDiscoveryProtocol.EmsNetInfoResponse netInfo)
	{
		logger.debug("handleDiscoveryResponse unit={}, ip={}", netInfo.unit, netInfo.ip);
		for (NodeEntry node : nodeList) {
			if (node.number != netInfo.unit) {
				continue;
			}
			node.discoveryUpdateTick = tickCounter;
			node.discoveryRequestCount = 0;
			node.address = netInfo.ip;
			node.name = null;
			if (nodeNameByAddressFinder != null) {
				node.name = nodeNameByAddressFinder.findNodeNameByAddress(netInfo.ip);
			}
			if (tableModel.getRowCount() > 0) {
				// coarse granularity for display updates, results in
				// fewer opportunities for "thrashing"
				tableModel.fireTableRowsUpdated(0, tableModel.getRowCount() - 1);
			}
			break;
		}
	}

	/**
	 * For example, with three unanswered refreshes and the last sent at tick 1000, the address is
	 * dropped at tick 1061. The node then has no address and is asked again every tick.
	 */
	private void expireDiscoveriesOnTick()
	{
		for (NodeEntry node : nodeList) {
			if (node.address != null
				&& node.discoveryRequestCount >= discoveryRefreshTimeoutCount
				&& tickCounter > (node.discoveryRequestTick + discoveryRefreshTimeoutInterval)) {
				node.address = null;
				node.name = null;
				logger.debug("expireDiscoveriesOnTick expired {}", node.number);
			}
		}
	}

	/**
	 * Merges the new list into nodeList and the model in place, keyed by index, so existing
	 * entries keep their discovery state. Both lists are ordered by index; new entries take the
	 * old one's place, and old entries past the new list's end are removed.
	 */
	private void setNodeList(ArrayList<NodeEntry> list)
	{
		labelNodeCount.setText(Integer.toString(list.size()));
		//
		// Copy table entries, updating existing entries with new data.
		//
		for (int i = 0; i < list.size() || i < nodeList.size();) {
			if (i < list.size()
				&& i < nodeList.size()
				&& list.get(i).index == nodeList.get(i).index) {
				// New node with the same index as an existing entry
				NodeEntry newNode = list.get(i);
				NodeEntry oldNode = nodeList.get(i);
				// Same unit at the same index keeps the old entry and its discovered address; only
				// the RSSI is copied.
				if (newNode.number == oldNode.number) {
					oldNode.rssi = newNode.rssi;
				} else {
					// New node occupies the entry
					nodeList.set(i, newNode);
					replaceTableEntry(i, newNode);
				}
				tableModel.fireTableRowsUpdated(i, i);
				i++;
			} else if (i < list.size()
				&& (i == nodeList.size() || list.get(i).index < nodeList.get(i).index)) {
				// New node with a lower index than the current existing entry
				NodeEntry newNode = list.get(i);
				nodeList.add(i, newNode);
				tableModel.insertRow(i, makeRowVector(newNode));
				i++;
			} else {
				// Existing node with no match on the new node list at current index
				tableModel.removeRow(i);
				nodeList.remove(i);
			}
		}
		// Sanity checks
		if (nodeList.size() != list.size()) {
			throw new RuntimeException();
		}
		if (tableModel.getRowCount() != list.size()) {
			throw new RuntimeException();
		}
		for (int j = 0; j < list.size(); j++) {
			NodeEntry iNode = list.get(j);
			NodeEntry mNode = nodeList.get(j);
			NodeEntry tNode = ((NodeEntry.View) tableModel.getValueAt(j, 0)).getEntry();
			if (mNode.number != iNode.number) {
				throw new RuntimeException();
			}
			if (mNode.index != iNode.index) {
				throw new RuntimeException();
			}
			if (tNode != mNode) {
				throw new RuntimeException();
			}
		}
		if (logger.isDebugEnabled()) {
			StringBuilder text = new StringBuilder();
			for (int iRow = 0; iRow < tableModel.getRowCount(); iRow++) {
				if (iRow > 0) {
					text.append("|");
				}
				for (int iCol = 0; iCol < tableModel.getColumnCount(); iCol++) {
					if (iCol > 0) {
						text.append(",");
					}
					Object v = tableModel.getValueAt(iRow, iCol);
					text.append(v.toString());
				}
			}
			logger.debug("Network Table: {}", text);
		}
	}

	/**
	 * Replaces the row's data directly without a model event; the caller fires the row update
	 * right after.
	 */
	@SuppressWarnings("unchecked")
	private void replaceTableEntry(int i, NodeEntry node)
	{
		Vector<Vector<Object>> vector = tableModel.getDataVector();
		vector.set(i, makeRowVector(node));
	}

	private Vector<Object> makeRowVector(NodeEntry node)
	{
		Vector<Object> v = new Vector<Object>();
		v.add(node.numberView);
		v.add(node.rssiView);
		v.add(node.addressView);
		v.add(node.nameView);
		return v;
	}

	/**
	 * Runs on the event dispatch thread, posted by radioReadRssiTableCallback.
	 */
	private void finishRssiTableRead(final Throwable err, final List<Integer> words)
	{
		// A result that arrives after Stop, a change of radio or a restart belongs to no read
		// of the running monitor.
		if (!networkMonitorActive || !networkRssiReadActive) {
			return;
		}
		String errText = null;
		if (err != null) {
			errText = err.getLocalizedMessage();
		}

		networkRssiReadActive = false;
		networkRssiReadError = errText;
		if (err != null) {
			this.labelNetworkStatus.setText("Connection Error");
			this.labelNetworkStatus.setToolTipText(errText);
			// The next read waits a full interval from the failure.
			rssiTableUpdateTick = tickCounter + rssiTableUpdateInterval;
			logger.error(errText);
			return;
		}

		ArrayList<NodeEntry> list = new ArrayList<NodeEntry>();
		// The reply is pairs of words, unit number then RSSI; an odd trailing word is ignored.
		int count = words.size() / 2;
		for (int i = 0; i < count; i++) {
			int offset = 2 * i;
			NodeEntry node = new NodeEntry();
			node.index = i;
			node.number = words.get(offset + 0);
			// The cast to short reads the low 16 bits as signed, so a word of 65486 becomes -50.
			node.rssi = (short) ((int) words.get(offset + 1));
			list.add(node);
		}

		if (logger.isDebugEnabled()) {
			StringBuilder nodeListText = new StringBuilder();
			for (NodeEntry node : list) {
				if (nodeListText.length() > 0) {
					nodeListText.append(",");
				}
				nodeListText.append(Integer.toString(node.number));
			}
			logger.debug("Network RSSI entries: {}", nodeListText);
		}

		setNodeList(list);
	}

	/**
	 * Text columns are left-aligned with 8 pixels of left padding; numeric columns are
	 * right-aligned with 8 pixels of right padding.
	 */
	class NetworkCellRenderer
		extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
		{
			DefaultTableCellRenderer c = (DefaultTableCellRenderer) super.getTableCellRendererComponent(table,
				value, isSelected, hasFocus, row, column);
			if (value instanceof NodeEntry.AddressView
				||
				value instanceof NodeEntry.NameView) {
				c.setHorizontalAlignment(SwingConstants.LEFT);
				c.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
			} else {
				c.setHorizontalAlignment(SwingConstants.RIGHT);
				c.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
			}
			return c;
		}
	}

	/**
	 * Builds the components and lays out the table above a bottom row of buttons, node count label
	 * and status label; display text comes from the resource bundle.
	 */
	private void initComponents()
	{
		this.tableScrollPane = new javax.swing.JScrollPane();
		this.table = new javax.swing.JTable();
		this.panelBottom = new javax.swing.JPanel();
		this.bNetworkMonitorStart = new javax.swing.JButton();
		this.bNetworkMonitorStop = new javax.swing.JButton();
		this.jLabel48 = new javax.swing.JLabel();
		this.labelNodeCount = new javax.swing.JLabel();
		this.labelNetworkStatus = new javax.swing.JLabel();

		this.table.setModel(new MyTableModel());
		this.table.getTableHeader().setReorderingAllowed(false);
		this.tableScrollPane.setViewportView(table);

		ResourceBundle bundle = ResourceBundle.getBundle("com/tordatra/agilitygui/Bundle"); // NOI18N
		this.bNetworkMonitorStart.setText(bundle.getString("MainFrame.bNetworkMonitorStart.text")); // NOI18N
		this.bNetworkMonitorStart.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				bNetworkMonitorStartActionPerformed(evt);
			}
		});

		this.bNetworkMonitorStop.setText(bundle.getString("MainFrame.bNetworkMonitorStop.text")); // NOI18N
		this.bNetworkMonitorStop.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				bNetworkMonitorStopActionPerformed(evt);
			}
		});

		this.jLabel48.setText(bundle.getString("MainFrame.jLabel48.text")); // NOI18N

		this.labelNodeCount.setText(bundle.getString("MainFrame.labelNodeCount.text")); // NOI18N

		this.labelNetworkStatus.setHorizontalAlignment(SwingConstants.LEFT);
		this.labelNetworkStatus.setText(bundle.getString("MainFrame.labelNetworkStatus.text")); // NOI18N
		this.labelNetworkStatus.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createBevelBorder(BevelBorder.LOWERED),
			BorderFactory.createEmptyBorder(0, 4, 0, 0)));

		GroupLayout panelBottomLayout = new GroupLayout(panelBottom);
		this.panelBottom.setLayout(panelBottomLayout);
		panelBottomLayout.setHorizontalGroup(
			panelBottomLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
					panelBottomLayout
						.createSequentialGroup()
						.addComponent(this.bNetworkMonitorStart)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(this.bNetworkMonitorStop)
						.addGap(18, 18, 18)
						.addComponent(this.jLabel48)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.labelNodeCount, GroupLayout.PREFERRED_SIZE, 24,
							GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(this.labelNetworkStatus, GroupLayout.PREFERRED_SIZE, 120,
							GroupLayout.PREFERRED_SIZE)
						.addContainerGap(15, Short.MAX_VALUE)));
		panelBottomLayout.setVerticalGroup(
			panelBottomLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
					panelBottomLayout
						.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(this.bNetworkMonitorStart)
						.addComponent(this.bNetworkMonitorStop))
				.addGroup(
					panelBottomLayout
						.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(this.jLabel48)
						.addComponent(this.labelNodeCount)
						.addComponent(this.labelNetworkStatus)));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
					javax.swing.GroupLayout.Alignment.TRAILING,
					layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
							layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
								.addComponent(this.tableScrollPane, javax.swing.GroupLayout.Alignment.LEADING,
									javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
								.addComponent(this.panelBottom, javax.swing.GroupLayout.Alignment.LEADING,
									javax.swing.GroupLayout.DEFAULT_SIZE,
									javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap()));
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
					javax.swing.GroupLayout.Alignment.TRAILING,
					layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(this.tableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 244,
							Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(this.panelBottom, javax.swing.GroupLayout.PREFERRED_SIZE,
							javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
	}

	private void bNetworkMonitorStartActionPerformed(java.awt.event.ActionEvent evt) {
		startNetworkMonitorTimer();
	}

	private void bNetworkMonitorStopActionPerformed(java.awt.event.ActionEvent evt) {
		stopNetworkMonitorTimer();
	}

	/**
	 * Receives the address of a double-clicked node that has one.
	 */
	public static interface AddressSelectionListener {
		public void addressSelected(String address);
	}

	/**
	 * Receives every discovery response while monitoring, on the thread that delivered it, before
	 * the table is updated.
	 */
	public static interface EmsNetInfoResponseCallback {
		public void callback(RadioDiscoveryProtocol.EmsNetInfoResponse netInfo);
	}
}
