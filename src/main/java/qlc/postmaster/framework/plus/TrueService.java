/*
 * Type combining PMPlus and ServiceStatus, adding no members of its own.
 */
package qlc.postmaster.framework.plus;

import qlc.postmaster.framework.ServiceStatus;

public interface TrueService extends PMPlus, ServiceStatus {
}
