/*
 * Thread bound to a dashboard at construction; its run method returns at once without doing
 * anything.
 */
package postmaster.client;

class DashBoardIdleThread extends Thread {

	private final PMDashBoard pmDashboard;
	DashBoardIdleThread(PMDashBoard pmDashboard) {
		this.pmDashboard = pmDashboard;
	}

	public void run() {
	}

}
