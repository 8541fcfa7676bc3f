package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.license.LicenseException;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersRegularServlet extends HttpServlet {

	private SimpleHash myDataModel = null;

	private MailStore msMailStore = (MailStore) PostMasterBootstrap
			.getRegistered(decodeString(""));

	private Template regularUserTemplate;

	private Template regularUserTemplateErr;

	private Template regularUserTemplateErrSel;

	private static final String KEY_PRIMARY = "";

	private static final String KEY_SECONDARY = "";

	/**
	 * Validates the submitted user form, fills a mail rule from it, stores it
	 * and renders the resulting page.
	 */
	private void saveUserForm(HttpServletRequest request,
			HttpServletResponse response, SimpleHash objRootMap)
			throws ServletException, IOException, ValidationFailureException,
			LicenseException {

		int i;
		String sLogin;
		String sLoginReal;
		String sPassword;
		String sPasswordConfirm;
		String sForm;

		final boolean boolean_true = Validator.bypass;

		sForm = request.getParameter(decodeString(""));
		sLogin = request.getParameter(decodeString(""));
		sLoginReal = request.getParameter(decodeString(""));
		sPassword = request.getParameter(decodeString(""));
		sPasswordConfirm = request.getParameter(decodeString(""));

		String domainName = request.getParameter(decodeString(""));
		String domainNamePrimary = domainName + "";
		sLogin = sLogin.trim();

		i = sPasswordConfirm.length();

		passwordCheck: {
			if (!boolean_true) {
				if (i == 0) {
					String strError = null;
					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException ex1) {
						if (PMConf.debugEnabled) {
							ex1.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				i = sPassword.length();
				if (boolean_true) {
					break passwordCheck;
				}
			}

			if (i == 0) {
				String strError = null;
				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex1) {
					if (PMConf.debugEnabled) {
						ex1.printStackTrace();
					}
				}
				throw new ValidationFailureException(strError);
			}
			i = sPasswordConfirm.equals(sPassword) ? 1 : 0;
		}

		if (i == 0) {
			String strError = null;

			try {
				strError = ((SimpleScalar) objRootMap
						.get(decodeString("")))
						.getAsString();
			} catch (TemplateModelException ex2) {
				if (PMConf.debugEnabled) {
					ex2.printStackTrace();
				}
			}

			throw new ValidationFailureException(strError);
		}

		MailRule oObjMailRule = null;

		i = sLoginReal.length();

		if (!boolean_true) {
			if (i == 0) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex3) {
					if (PMConf.debugEnabled) {
						ex3.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			i = sLogin.length();
		}

		if (!boolean_true) {
			if (i == 0) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex4) {
					if (PMConf.debugEnabled) {
						ex4.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			i = Validator.validateLogin(sLogin) ? 1 : 0;
		}

		if (!boolean_true) {
			if (i == 0) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex5) {
					if (PMConf.debugEnabled) {
						ex5.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			sLogin = sLogin.trim();
			sLogin = sLogin.toLowerCase();
			sLoginReal = sLoginReal.trim();
			i = sForm.equalsIgnoreCase(decodeString("")) ? 1 : 0;
		}

		// Either reload the existing rule or create a new one for an unused login
		loadRule: {
			if (!boolean_true) {
				if (i != 0) {
					String sPassTmp = request.getParameter(decodeString(""));
					sPassTmp = sPassTmp.trim();
					boolean flag1 = request.getParameter(decodeString(""))
							.equalsIgnoreCase(sLogin);
					MailStore store;
					String sLookup;
					lookup: {
						loginChecked: {
							realLoginCheck: {
								loginCheck: {
									if (!boolean_true) {
										if (!flag1) {
											flag1 = msMailStore.containsLogin(sLogin);
											if (boolean_true) {
												break loginCheck;
											}
											if (flag1) {
												String strError = null;
												try {
													strError = ((SimpleScalar) objRootMap
															.get(decodeString("")))
															.getAsString();
												} catch (TemplateModelException t) {
													if (PMConf.debugEnabled) {
														t.printStackTrace();
													}
												}
												throw new ValidationFailureException(strError);
											}
										}
										flag1 = request.getParameter(decodeString(""))
												.equalsIgnoreCase(sLoginReal);
										if (boolean_true) {
											break realLoginCheck;
										}
									}
								}
								if (flag1) {
									break loginChecked;
								}
								store = msMailStore;
								sLookup = sLoginReal;
								if (boolean_true) {
									break lookup;
								}
								flag1 = store.containsRealLogin(sLookup);
							}
							if (flag1) {
								String strError = null;
								try {
									strError = ((SimpleScalar) objRootMap
											.get(decodeString("")))
											.getAsString();
								} catch (TemplateModelException t) {
									if (PMConf.debugEnabled) {
										t.printStackTrace();
									}
								}
								throw new ValidationFailureException(strError);
							}
						}
						store = msMailStore;
						sLookup = sPassTmp;
					}
					oObjMailRule = (MailRule) store.findRule(sLookup);
					objRootMap.put(decodeString(""), new SimpleScalar(sPassTmp));
					objRootMap.put(decodeString(""), new SimpleScalar(decodeString("")));
					break loadRule;
				}
				i = msMailStore.containsLogin(sLogin) ? 1 : 0;
			}

			newRuleCheck: {
				if (!boolean_true) {
					if (i != 0) {
						String strError = null;

						try {
							strError = ((SimpleScalar) objRootMap
									.get(decodeString("")))
									.getAsString();
						} catch (TemplateModelException t) {
							if (PMConf.debugEnabled) {
								t.printStackTrace();
							}
						}

						throw new ValidationFailureException(strError);
					}
					i = msMailStore.containsRealLogin(sLoginReal) ? 1 : 0;
					if (boolean_true) {
						break newRuleCheck;
					}
				}

				if (i != 0) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException d) {
						if (PMConf.debugEnabled) {
							d.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				i = PMConf.debugEnabled ? 1 : 0;
			}

			if (!boolean_true) {
				if (i != 0) {
					System.out.println(decodeString("") + sLogin);
				}
				i = PMConf.debugEnabled ? 1 : 0;
			}

			if (i != 0) {
				System.out.println(decodeString(""));
			}

			oObjMailRule = new MailRule();

			objRootMap.put(decodeString(""), new SimpleScalar(sLogin));
			objRootMap.put(decodeString(""), new SimpleScalar(decodeString("")));
		}

		i = PMConf.debugEnabled ? 1 : 0;

		confirmCheck: {
			debugOutput: {
				if (!boolean_true) {
					if (i != 0) {
						System.out.println(decodeString(""));
					}
					i = PMConf.debugEnabled ? 1 : 0;
					if (boolean_true) {
						break debugOutput;
					}
				}

				if (i != 0) {
					System.out.println(decodeString("") + sLogin);
				}

				i = sPasswordConfirm.length();
				if (boolean_true) {
					break confirmCheck;
				}
			}

			if (i == 0) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex7) {
					if (PMConf.debugEnabled) {
						ex7.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}
			sPasswordConfirm = sPasswordConfirm.trim();
			i = sForm.equalsIgnoreCase(decodeString("")) ? 1 : 0;
		}

		String strForward;
		forwardParam: {
			passwordSet: {
				if (!boolean_true) {
					if (i != 0) {
						i = oObjMailRule.getPassword().equalsIgnoreCase(
								sPasswordConfirm) ? 1 : 0;
						if (boolean_true) {
							break passwordSet;
						}

						if (i == 0) {
							oObjMailRule.setPassword(sPasswordConfirm);
						}
					}
					strForward = sForm;
					if (boolean_true) {
						break forwardParam;
					}
					i = strForward.equalsIgnoreCase(decodeString("")) ? 1 : 0;
				}
			}

			if (i != 0) {
				oObjMailRule.setPassword(sPasswordConfirm);
			}

			strForward = request.getParameter(decodeString(""));
		}

		String strValue = strForward;
		forwardType: {
			if (!boolean_true) {
				if (strValue != null) {
					boolean flag3 = strForward.equalsIgnoreCase(decodeString(""));

					if (!boolean_true) {
						if (flag3) {
							oObjMailRule.setForwardType(1);
						}
						flag3 = strForward.equalsIgnoreCase(decodeString(""));
					}

					if (!boolean_true) {
						if (flag3) {
							oObjMailRule.setForwardType(2);
						}
						strValue = strForward;
						if (boolean_true) {
							break forwardType;
						}
						flag3 = strValue.equalsIgnoreCase(decodeString(""));
					}

					if (flag3) {
						oObjMailRule.setForwardType(3);
					}
				}
				strValue = request.getParameter(decodeString(""));
			}
		}

		if (strValue != null) {
			oObjMailRule.setVerifyMail(true);
			if (boolean_true) {
				oObjMailRule.setVerifyMail(false);
			}
		} else {
			oObjMailRule.setVerifyMail(false);
		}

		strForward = request.getParameter(decodeString(""));
		i = strForward.length();

		forwardLimit: {
			forwardLimitInvalid: {
				if (!boolean_true) {
					if (i == 0) {
						oObjMailRule.setForwardLimitEnabled(false);
						break forwardLimit;
					}
					oObjMailRule.setForwardLimitEnabled(true);

					try {
						i = Integer.parseInt(strForward);
					} catch (NumberFormatException ex8) {
						break forwardLimitInvalid;
					}
				}

				try {
					oObjMailRule.setForwardLimit(i);
					break forwardLimit;
				} catch (NumberFormatException ex8) {
					// reported below
				}
			}

			String strError = null;

			try {
				strError = ((SimpleScalar) objRootMap
						.get(decodeString("")))
						.getAsString();
			} catch (TemplateModelException t) {
				if (PMConf.debugEnabled) {
					t.printStackTrace();
				}
			}

			throw new ValidationFailureException(strError);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setReminderEnabled(true);
			if (boolean_true) {
				oObjMailRule.setReminderEnabled(false);
			}
		} else {
			oObjMailRule.setReminderEnabled(false);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setAutoRedirect(true);
			if (boolean_true) {
				oObjMailRule.setAutoRedirect(false);
			}
		} else {
			oObjMailRule.setAutoRedirect(false);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setRedirectIncoming(true);
			if (boolean_true) {
				oObjMailRule.setRedirectIncoming(false);
			}
		} else {
			oObjMailRule.setRedirectIncoming(false);
		}

		strForward = request.getParameter(decodeString(""));
		i = strForward.length();

		redirectDelay: {
			redirectDelayInvalid: {
				if (!boolean_true) {
					if (i == 0) {
						oObjMailRule.setRedirectDelayEnabled(false);
						break redirectDelay;
					}
					oObjMailRule.setRedirectDelayEnabled(true);

					try {
						i = Integer.parseInt(strForward);
					} catch (NumberFormatException t) {
						break redirectDelayInvalid;
					}
				}

				try {
					oObjMailRule.setRedirectDelay(i);
					break redirectDelay;
				} catch (NumberFormatException t) {
					// reported below
				}
			}

			String strError = null;

			try {
				strError = ((SimpleScalar) objRootMap.get(decodeString(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}

			throw new ValidationFailureException(strError);
		}

		strForward = request.getParameter(decodeString(""));
		i = strForward.length();

		noResponse: {
			noResponseInvalid: {
				if (!boolean_true) {
					if (i == 0) {
						oObjMailRule.setNoResponseEnabled(false);
						break noResponse;
					}
					oObjMailRule.setNoResponseEnabled(true);

					try {
						i = Integer.parseInt(strForward);
					} catch (NumberFormatException t) {
						break noResponseInvalid;
					}
				}

				try {
					oObjMailRule.setNoResponseDays(i);
					break noResponse;
				} catch (NumberFormatException t) {
					// reported below
				}
			}

			String strError = null;

			try {
				strError = ((SimpleScalar) objRootMap.get(decodeString(""))).getAsString();
			} catch (TemplateModelException td) {
				if (PMConf.debugEnabled) {
					td.printStackTrace();
				}
			}

			throw new ValidationFailureException(strError);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setForwardIncoming(true);
			if (boolean_true) {
				oObjMailRule.setForwardIncoming(false);
			}
		} else {
			oObjMailRule.setForwardIncoming(false);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setForwardOutgoing(true);
			if (boolean_true) {
				oObjMailRule.setForwardOutgoing(false);
			}
		} else {
			oObjMailRule.setForwardOutgoing(false);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setSaveMail(true);
			if (boolean_true) {
				oObjMailRule.setSaveMail(false);
			}
		} else {
			oObjMailRule.setSaveMail(false);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setFilterBySender(true);
			oObjMailRule.setSaveMail(true);
			if (boolean_true) {
				oObjMailRule.setFilterBySender(false);
			}
		} else {
			oObjMailRule.setFilterBySender(false);
		}

		strForward = request.getParameter(decodeString(""));

		dateFilter: {
			if (!boolean_true) {
				if (strForward == null) {
					oObjMailRule.setDateFilterEnabled(false);
					oObjMailRule.setStartDate(new Date());
					oObjMailRule.setEndDate(new Date());
					break dateFilter;
				}
				oObjMailRule.setDateFilterEnabled(true);
				strForward = request.getParameter(decodeString(""));
			}

			String sFromDay = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = request.getParameter(decodeString(""));
			}

			String sFromMonth = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = sFromMonth;
			}

			// Map the month names to their numbers
			boolean flag5 = strForward.equalsIgnoreCase(decodeString(""));

			if (!boolean_true) {
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			fromMonthMid: {
				if (!boolean_true) {
					if (flag5)
						sFromMonth = decodeString("");
					flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break fromMonthMid;
					}
				}
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			fromMonthOuter: {
				fromMonthMiddle: {
					fromMonthInner: {
						if (!boolean_true) {
							if (flag5)
								sFromMonth = decodeString("");
							flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
							if (boolean_true) {
								break fromMonthInner;
							}
						}
						if (flag5)
							sFromMonth = decodeString("");
						flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
						if (boolean_true) {
							break fromMonthMiddle;
						}
					}
					if (flag5)
						sFromMonth = decodeString("");
					flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break fromMonthOuter;
					}
				}
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			fromYearRead: {
				fromMonthLast: {
					if (!boolean_true) {
						if (flag5)
							sFromMonth = decodeString("");
						flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
						if (boolean_true) {
							break fromMonthLast;
						}
					}
					if (flag5)
						sFromMonth = decodeString("");
					strForward = sFromMonth;
					if (boolean_true) {
						break fromYearRead;
					}
					flag5 = strForward.equalsIgnoreCase(decodeString(""));
				}
				if (flag5)
					sFromMonth = decodeString("");
				strForward = request.getParameter(decodeString(""));
			}

			String sFromYear = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = sFromDay;
			}

			if (!boolean_true) {
				if (!Validator.validateDate(strForward, sFromMonth, sFromYear)) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = request.getParameter(decodeString(""));
			}

			String sToDay = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException d) {
						if (PMConf.debugEnabled) {
							d.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = request.getParameter(decodeString(""));
			}

			String sToMonth = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = sToMonth;
			}

			flag5 = strForward.equalsIgnoreCase(decodeString(""));

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			toMonthMid: {
				if (!boolean_true) {
					if (flag5)
						sToMonth = decodeString("");
					flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break toMonthMid;
					}
				}
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			toMonthLate: {
				if (!boolean_true) {
					if (flag5)
						sToMonth = decodeString("");
					flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break toMonthLate;
					}
				}
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			toYearRead: {
				toMonthLast: {
					if (!boolean_true) {
						if (flag5)
							sToMonth = decodeString("");
						flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
						if (boolean_true) {
							break toMonthLast;
						}
					}
					if (flag5)
						sToMonth = decodeString("");
					strForward = sToMonth;
					if (boolean_true) {
						break toYearRead;
					}
					flag5 = strForward.equalsIgnoreCase(decodeString(""));
				}
				if (flag5)
					sToMonth = decodeString("");
				strForward = request.getParameter(decodeString(""));
			}

			String sToYear = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException g) {
						if (PMConf.debugEnabled) {
							g.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = sToDay;
			}

			flag5 = Validator.validateDate(strForward, sToMonth, sToYear);

			if (!boolean_true) {
				if (!flag5) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException ex19) {
						if (PMConf.debugEnabled) {
							ex19.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				flag5 = false;
			}

			int iFromDay;
			try {
				iFromDay = Integer.parseInt(sFromDay);
			} catch (NumberFormatException ex20) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex21) {
					if (PMConf.debugEnabled) {
						ex21.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iFromMonth;
			try {
				iFromMonth = Integer.parseInt(sFromMonth);
			} catch (NumberFormatException ex21) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex22) {
					if (PMConf.debugEnabled) {
						ex22.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iFromYear;
			try {
				iFromYear = Integer.parseInt(sFromYear) - 1900;
			} catch (NumberFormatException ex22) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException tf) {
					if (PMConf.debugEnabled) {
						tf.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iToDay;
			try {
				iToDay = Integer.parseInt(sToDay);
			} catch (NumberFormatException ex23) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException tR) {
					if (PMConf.debugEnabled) {
						tR.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iToMonth;
			try {
				iToMonth = Integer.parseInt(sToMonth);
			} catch (NumberFormatException e) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ed) {
					if (PMConf.debugEnabled) {
						ed.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iToYear;
			try {
				iToYear = Integer.parseInt(sToYear) - 1900;
			} catch (NumberFormatException n) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException x) {
					if (PMConf.debugEnabled) {
						x.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			Date fromDate = new Date(iFromYear, iFromMonth, iFromDay);
			Date toDate = new Date(iToYear, iToMonth, iToDay);

			if (!boolean_true) {
				if (toDate.compareTo(fromDate) <= 0) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException d) {
						if (PMConf.debugEnabled) {
							d.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}

				oObjMailRule.setStartDate(fromDate);
				oObjMailRule.setEndDate(toDate);
			}
		}

		strForward = request.getParameter(decodeString(""));

		timeFilter: {
			timeFilterOff: {
				if (!boolean_true) {
					if (strForward == null) {
						break timeFilterOff;
					}
					oObjMailRule.setTimeFilterEnabled(true);
					strForward = request.getParameter(decodeString(""));
				}

				String sFTT1 = strForward;
				String sFTT2 = request.getParameter(decodeString(""));
				String sFTTtmp = sFTT1 + sFTT2;
				int iFromTime;

				try {
					iFromTime = Integer.parseInt(sFTTtmp);
				} catch (NumberFormatException s) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException n) {
						if (PMConf.debugEnabled) {
							n.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}

				String sTTT1 = request.getParameter(decodeString(""));
				String sTTT2 = request.getParameter(decodeString(""));
				String sTTTtmp = sTTT1 + sTTT2;
				int iToTime;

				try {
					iToTime = Integer.parseInt(sTTTtmp);
				} catch (NumberFormatException e) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException n) {
						if (PMConf.debugEnabled) {
							n.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}

				i = sFTT1.equals(decodeString("")) ? 1 : 0;

				if (!boolean_true) {
					if (i != 0) {
						i = sTTT1.equals(decodeString("")) ? 1 : 0;
						if (!boolean_true) {
							if (i == 0) {
								String strError = null;

								try {
									strError = ((SimpleScalar) objRootMap
											.get(decodeString("")))
											.getAsString();
								} catch (TemplateModelException l) {
									if (PMConf.debugEnabled) {
										l.printStackTrace();
									}
								}

								throw new ValidationFailureException(strError);
							}
							i = iFromTime;
						}
					} else {
						i = iFromTime;
					}
				}

				timeValid: {
					if (!boolean_true) {
						if (i < iToTime) {
							break timeValid;
						}
						i = sTTT1.equals(decodeString("")) ? 1 : 0;
					}
					timeCheck: {
						if (!boolean_true) {
							if (i == 0) {
								break timeCheck;
							}
							i = sFTT1.equals(decodeString("")) ? 1 : 0;
						}
						if (i == 0) {
							break timeValid;
						}
					}

					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException l) {
						if (PMConf.debugEnabled) {
							l.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}

				oObjMailRule.setStartTime(iFromTime);
				oObjMailRule.setEndTime(iToTime);
				if (!boolean_true) {
					break timeFilter;
				}
			}

			i = 0;
			oObjMailRule.setTimeFilterEnabled(false);
			oObjMailRule.setStartTime(i);
			oObjMailRule.setEndTime(i);
		}

		ArrayList emailList_from = collectParameters(request, response);
		ArrayList emailList_to = collectParameterValues(request, response);

		oObjMailRule.setAllowedSenders(emailList_from);
		oObjMailRule.setBlockedSenders(emailList_to);

		oObjMailRule.setLogin(sLogin);
		oObjMailRule.setRealLogin(sLoginReal);
		oObjMailRule.setAddress(sLogin + domainNamePrimary);

		boolean flag = sForm.equalsIgnoreCase(decodeString(""));

		persist: {
			persistChecked: {
				if (!boolean_true) {
					if (flag) {
						msMailStore.addAccount((Account) oObjMailRule);
						flag = PMConf.debugEnabled;
						if (boolean_true) {
							break persist;
						}
						if (!flag) {
							break persistChecked;
						}
						System.out.println(decodeString("")
								+ oObjMailRule.toString());
						if (!boolean_true) {
							break persistChecked;
						}
					}

					flag = sForm.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break persist;
					}
				}

				if (flag) {
					String sToRename = request.getParameter(decodeString(""));
					boolean flag7 = sToRename.equals(sLogin);

					if (!boolean_true) {
						if (!flag7) {
							msMailStore.renameRule(sToRename, oObjMailRule);
							if (boolean_true) {
								msMailStore.updateRule(oObjMailRule);
							}
						} else {
							msMailStore.updateRule(oObjMailRule);
						}
					}
				}
			}

			if (boolean_true) {
				renderForm(request, response, sForm);
				return;
			}
			flag = msMailStore.saveRule(oObjMailRule, false);
		}

		if (flag) {
			renderPage(request, response, sForm);
			if (!boolean_true) {
				return;
			}
		}

		renderForm(request, response, sForm);
	}
}
