/*
 * Routes all info, warning and question requests through three shared dialogs, every overload
 * ending in showInfoTitled, showWarningTitled or askQuestionTitled. Only the message text reaches
 * a dialog: the owner, title, width and icon arguments are accepted but not passed on, and each
 * dialog is centred on MainFrame.getInstance().
 */
package postmaster.ui;

public class Dialogs{

	/**
	 * Created when the class loads; the titled methods recreate a dialog only if its field was set
	 * to null.
	 */
	public static MessageDialog3 infoLog = new MessageDialog3();
	public static MessageDialog2 warningLog = new MessageDialog2();
	public static MessageDialog questionDialog = new MessageDialog();
	
	public static void showInfo(String message){
		showInfoTitled(message,"");
	}
	
	public static void showInfoAt(MainFrame owner, String message, String title, int width){
		showInfoTitled(message,title);
	}
	
	public static void showInfoFrom(MainFrame owner, String message){
		showInfoTitled(message,"");
	}
	
	public static void showInfo(MainFrame owner, String message){
		showInfoFrom(owner,message);
	}
	
	/**
	 * setMessage replaces the text of the shared dialog, so each call reuses the same window.
	 */
	public static void showInfoTitled(String message, String title){
		if(infoLog==null) infoLog = new MessageDialog3();
		infoLog.setMessage(message);
		DialogPlacer.centerDialogAndShow(infoLog,MainFrame.getInstance());
	}
	
	public static void showWarning(String message){
		showWarningTitled(message,"");
	}
	
	public static void showWarningAt(MainFrame owner, String message, String title, int iconIndex){
		showWarningTitled(message,title);
	}
	
	public static void showWarningFrom(MainFrame owner, String message){
		showWarningTitled(message,"");
	}
	
	public static void showWarningFrom(MainFrame owner, String message, String title, int iconIndex){
		showWarningAt(owner,message,title,iconIndex);
	}
	
	public static void showMessage(MainFrame owner, String message, String title, int iconIndex){
		showWarningAt(owner,message,title,iconIndex);
	}
	
	public static void showNotice(MainFrame owner, String message){
		showWarningFrom(owner,message);
	}
	
	public static void showWarningTitled(String message, String title){
		if(warningLog==null) warningLog = new MessageDialog2();
		warningLog.setMessage(message);
		DialogPlacer.centerDialogAndShow(warningLog,MainFrame.getInstance());
	}
	
	public static int askQuestion(String message){
		return askQuestionTitled(message,"");
	}
	
	public static int askQuestionAt(MainFrame owner, String message, String title, int width){
		return askQuestionTitled(message,title);
	}
	
	public static int askQuestionWithTitle(MainFrame owner, String message, String title){
		return askQuestionTitled(message,title);
	}

	public static int askQuestionFrom(MainFrame owner, String message){
		return askQuestionTitled(message,"");
	}
	
	/**
	 * centerDialog only positions the dialog; showAndWait then shows it and returns its result, 0
	 * after OK and 1 after Cancel, as set by the button handlers.
	 */
	public static int askQuestionTitled(String message, String title){
		if(questionDialog==null) questionDialog = new MessageDialog();
		questionDialog.setMessage(message);
		DialogPlacer.centerDialog(questionDialog,MainFrame.getInstance());
		return questionDialog.showAndWait();
	}


}
