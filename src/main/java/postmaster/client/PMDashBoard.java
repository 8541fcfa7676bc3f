package postmaster.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import postmaster.ui.LoginDialog;
import postmaster.ui.MailListDialog;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.report.MailProgressMonitor;
import qlc.postmaster.util.IntCounterHolder;
import qlc.postmaster.util.IntSettingHolder;
import qlc.postmaster.util.IntValueHolder;
import qlc.postmaster.util.StringValueHolder;
import qlc.postmaster.util.ThresholdHolder;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

/**
 * The dashboard of the mail server: a small window with the status text, the
 * POP3/SMTP state, the mail counters and progress, and the buttons that start and
 * stop the mail transfer, open the administration, show the licence and exit.
 * It observes the status holders of qlc.postmaster.util. The window itself is only
 * made where a display is there; without one the dashboard keeps its state alone.
 */
public class PMDashBoard implements Observer {

	// language section and keys of the dashboard's texts; the tree hides every one
	// of them (its decode helpers give ""), so they stay empty here
	private static final String SECTION = "";
	private static final String START_KEY = "";
	private static final String STOP_KEY = "";
	private static final String EXIT_KEY = "";
	private static final String ABOUT_KEY = "";
	private static final String ADMIN_KEY = "";
	private static final String TRANSFER_KEY = "";

	private static PMDashBoard instance = null;

	// the parts the transfer thread and the listeners use
	PostMasterBootstrap pmr = null;
	TransferManager runtime = null;
	MailTransfer mailTransfer = null;
	MailProgressMonitor mailReport = null;
	boolean mailTransferOn = false;
	String imgPath = PostMaster.serviceName + File.separator;

	JFrame frame = null;
	JButton mailTransferButton = new JButton();
	JButton exitButton = new JButton();
	JButton aboutButton = new JButton();
	JButton adminButton = new JButton();
	JLabel popStatus1 = new JLabel();
	JLabel smtpStatus1 = new JLabel();
	JLabel statusLabel = new JLabel();
	JLabel infoLabel = new JLabel();
	JLabel sendType = new JLabel();
	JLabel sendTypeLabel = new JLabel();
	JLabel spoolLabel = new JLabel();
	JLabel totalLabel = new JLabel();
	JLabel countLabel = new JLabel();
	JLabel dialLabel = new JLabel();
	JTextArea dashBoardTextArea = new JTextArea(3, 30);
	JProgressBar popMsgBar = new JProgressBar(0, 100);
	JProgressBar popTotBar = new JProgressBar(0, 100);
	JProgressBar smtpMsgBar = new JProgressBar(0, 100);
	JProgressBar smtpTotBar = new JProgressBar(0, 100);

	private Hashtable resources = new Hashtable();
	private boolean showSent = true;
	private boolean initialized = false;
	private int sentCount = 0;
	private int rcveCount = 0;
	private int activeSend = 0;
	private int spoolStart = 0;
	private String text = "";
	private DashBoardIdleThread idleThread = null;

	public static synchronized PMDashBoard getInstance() {
		if (instance == null) {
			instance = new PMDashBoard();
		}
		return instance;
	}

	private PMDashBoard() {
		try {
			LangResourceWrapper wrapper = Logger.debugOut ? null : PMConf.langWrapper;
			if (wrapper == null && PMConf.langDict != null) {
				wrapper = new LangResourceWrapper(PMConf.langDict);
			}
			if (wrapper != null) {
				resources = wrapper.getAllResourcesHash(SECTION);
			}
		} catch (Exception e) {
			if (PMConf.debugEnabled) e.printStackTrace();
		}
		dashBoardTextArea.setEditable(false);
		dashBoardTextArea.setLineWrap(true);
		mailTransferButton.setText(getTextforKey(START_KEY));
		exitButton.setText(getTextforKey(EXIT_KEY));
		aboutButton.setText(getTextforKey(ABOUT_KEY));
		adminButton.setText(getTextforKey(ADMIN_KEY));
		mailTransferButton.addActionListener(new MailTransferButtonListener(this));
		exitButton.addActionListener(new ExitButtonListener(this));
		aboutButton.addActionListener(new AboutButtonListener(this));
		adminButton.addActionListener(new DashBoardAdminListener(this));
		sendType.addMouseListener(new DashBoardSendTypeClickAdapter(this));
		sendTypeLabel.addMouseListener(new DashBoardSendTypeLabelAdapter(this));
		dashBoardTextArea.addMouseListener(new DashBoardTextAreaClickAdapter(this));
		enableButtons(false);
		if (!GraphicsEnvironment.isHeadless()) {
			buildWindow();
		}
	}

	private void buildWindow() {
		frame = new JFrame(PMConf.productName);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new DashBoardWindowCloseAdapter(this));
		frame.addComponentListener(new DashBoardResizeAdapter(this));
		frame.addKeyListener(new DashBoardKeyAdapter(this));
		frame.addMouseListener(new DashBoardMousePressAdapter(this));

		JPanel status = new JPanel(new GridLayout(0, 2, 4, 2));
		status.add(popStatus1);
		status.add(popMsgBar);
		status.add(smtpStatus1);
		status.add(smtpMsgBar);
		status.add(sendTypeLabel);
		status.add(popTotBar);
		status.add(sendType);
		status.add(smtpTotBar);
		status.add(spoolLabel);
		status.add(totalLabel);
		status.add(countLabel);
		status.add(dialLabel);
		status.add(statusLabel);
		status.add(infoLabel);

		JPanel buttons = new JPanel(new GridLayout(1, 0, 4, 0));
		buttons.add(mailTransferButton);
		buttons.add(adminButton);
		buttons.add(aboutButton);
		buttons.add(exitButton);

		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(status, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(dashBoardTextArea), BorderLayout.CENTER);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		frame.pack();
		frame.setResizable(false);
	}

	/** The text of the dashboard's language section under the key, "" if there is none. */
	String getTextforKey(String key) {
		Object value = resources.get(key);
		return value == null ? "" : value.toString().trim();
	}

	// ------------------------------------------------------------------
	// the window
	// ------------------------------------------------------------------

	public void show() {
		if (frame != null) frame.setVisible(true);
	}

	public void hide() {
		if (frame != null) frame.setVisible(false);
	}

	public boolean isVisible() {
		return frame != null && frame.isVisible();
	}

	public void move(int x, int y) {
		if (frame != null) frame.setLocation(x, y);
	}

	/** Brings the dashboard to its starting state, once. */
	public void init() {
		if (initialized) return;
		initialized = true;
		clearSendMailCountStats();
		clearRcveMailCountStats();
		setStatusOff();
		idleThread = new DashBoardIdleThread(this);
		idleThread.setDaemon(true);
		idleThread.start();
	}

	public void setPmInfo(String userLimit, String displayName, String hostName, int gateways) {
		infoLabel.setText(userLimit + " " + displayName + " " + hostName + " " + gateways);
		if (frame != null) frame.setTitle(PMConf.productName + " " + hostName);
	}

	/** The running PostMaster: its transfer manager serves the transfer button; Exit shuts it down. */
	public void setPMR(PostMasterBootstrap pmr) {
		this.pmr = pmr;
		this.runtime = (TransferManager) PostMasterBootstrap.getRegistered(TRANSFER_KEY);
	}

	public void enableButtons() {
		enableButtons(true);
	}

	private void enableButtons(boolean on) {
		mailTransferButton.setEnabled(on);
		adminButton.setEnabled(on);
		aboutButton.setEnabled(true);
		exitButton.setEnabled(true);
	}

	public void setDashBoardText(String s) {
		text = s == null ? "" : s;
		runInWindow(new Runnable() {
			public void run() {
				dashBoardTextArea.setText(text);
			}
		});
	}

	// ------------------------------------------------------------------
	// state shown
	// ------------------------------------------------------------------

	public void setStatusOn() {
		statusLabel.setText("+");
		statusLabel.setForeground(new Color(0, 160, 0));
	}

	public void setStatusOff() {
		statusLabel.setText("-");
		statusLabel.setForeground(Color.gray);
	}

	public void setDialingStat(int state) {
		dialLabel.setText(String.valueOf(state));
	}

	public void getPOP3Status(boolean running, int port) {
		popStatus1.setText(port + (running ? " +" : " -"));
	}

	public void getSMTPStatus(boolean running, int port) {
		smtpStatus1.setText(port + (running ? " +" : " -"));
	}

	/** The mails waiting in the spool now. */
	public void setSpoolCount() {
		spoolLabel.setText(String.valueOf(MailProgressMonitor.getInstance().getSpoolTotal()));
	}

	/** Notes the spool count the server started with. */
	public void setSpoolCountStart() {
		spoolStart = MailProgressMonitor.getInstance().getSpoolTotal();
		spoolLabel.setText(String.valueOf(spoolStart));
	}

	public void setTotalCount() {
		MailProgressMonitor monitor = MailProgressMonitor.getInstance();
		totalLabel.setText(monitor.getSpoolTotal() + " / " + monitor.getRcveTotal());
	}

	public void setSMTPTOT(int total) {
	}

	public void setSMTPMsgProgress() {
		smtpMsgBar.setValue(percent(MailProgressMonitor.getInstance().getSmtpMsgProgress()));
	}

	public void setSMTPTotProgress() {
		smtpTotBar.setValue(percent(MailProgressMonitor.getInstance().getSmtpTotalProgress()));
	}

	public void setPOPMsgProgress() {
		popMsgBar.setValue(percent(MailProgressMonitor.getInstance().getPopMsgProgress()));
	}

	public void setPOPTotProgress(boolean done) {
		popTotBar.setValue(done ? 100 : percent(MailProgressMonitor.getInstance().getPopTotalProgress()));
	}

	private static int percent(int value) {
		return value < 0 ? 0 : (value > 100 ? 100 : value);
	}

	public void incrMailCountStats() {
		MailProgressMonitor monitor = MailProgressMonitor.getInstance();
		activeSend = monitor.getActiveSendCount();
		rcveCount = monitor.getRcveCount();
		showCount();
	}

	public void clearSendMailCountStats() {
		sentCount = 0;
		activeSend = 0;
		smtpMsgBar.setValue(0);
		smtpTotBar.setValue(0);
		showCount();
	}

	public void clearRcveMailCountStats() {
		rcveCount = 0;
		popMsgBar.setValue(0);
		popTotBar.setValue(0);
		showCount();
	}

	private void showCount() {
		countLabel.setText(String.valueOf(showSent ? sentCount + activeSend : rcveCount));
	}

	/** Takes the changes of the status holders the dashboard observes. */
	public void update(Observable observable, Object arg) {
		if (observable instanceof StringValueHolder) {
			setDashBoardText(((StringValueHolder) observable).getValue());
		} else if (observable instanceof IntCounterHolder) {
			activeSend = ((IntCounterHolder) observable).getValue();
			showCount();
		} else if (observable instanceof IntValueHolder) {
			rcveCount = ((IntValueHolder) observable).getValue();
			showCount();
		} else if (observable instanceof IntSettingHolder) {
			sentCount = ((IntSettingHolder) observable).getValue();
			showCount();
		} else if (observable instanceof ThresholdHolder) {
			ThresholdHolder t = (ThresholdHolder) observable;
			totalLabel.setText(t.getHighValue() + " / " + t.getMedValue() + " / " + t.getLowValue());
		}
	}

	// ------------------------------------------------------------------
	// the mail transfer
	// ------------------------------------------------------------------

	/** Stops the transfer the dashboard started and shows it stopped. */
	public void mailTransferStop() {
		if (mailTransferOn && mailTransfer != null) {
			mailTransfer.stop();
		}
		if (mailReport != null) {
			mailReport.stopWorker();
		}
		mailTransferOn = false;
		mailTransferButton.setText(getTextforKey(START_KEY));
		setStatusOff();
	}

	void mailTransferButton_actionPerformed(ActionEvent e) {
		if (mailTransferOn) {
			mailTransferStop();
			mailTransferButton.setText(getTextforKey(START_KEY));
		} else {
			mailTransferButton.setText(getTextforKey(STOP_KEY));
			new MailTransferThread(this).start();
		}
	}

	void exitButton_actionPerformed(ActionEvent e) {
		ExitConfirmDialog dialog = new ExitConfirmDialog(frame, PMConf.productName, true);
		dialog.setEngine(pmr);
		if (frame != null) {
			dialog.setLocationRelativeTo(frame);
		}
		dialog.show();
	}

	void aboutButton_actionPerformed(ActionEvent e) {
		LicenseInfoDialog dialog = new LicenseInfoDialog(frame, PMConf.productName + " " + License.getDisplayName(), true);
		if (frame != null) {
			dialog.setLocationRelativeTo(frame);
		}
		dialog.show();
	}

	void adminButton_actionPerformed(ActionEvent e) {
		LoginDialog dialog = new LoginDialog(frame);
		if (frame != null) {
			dialog.setLocationRelativeTo(frame);
		}
		dialog.show();
	}

	void sendType_mouseClicked(MouseEvent e) {
		showSent = !showSent;
		sendTypeLabel.setText(showSent ? ">" : "<");
		showCount();
	}

	void dashBoardTextArea_mouseClicked(MouseEvent e) {
		MailListDialog.getInstance().show();
	}

	void this_windowClosing(WindowEvent e) {
		hide();
	}

	void this_componentResized(ComponentEvent e) {
		if (frame != null) {
			Dimension size = frame.getPreferredSize();
			if (!frame.getSize().equals(size)) frame.setSize(size);
		}
	}

	void this_keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) hide();
	}

	void this_keyReleased(KeyEvent e) {
	}

	void this_mousePressed(MouseEvent e) {
		if (frame != null) frame.toFront();
	}

	private void runInWindow(Runnable r) {
		if (frame == null || SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
