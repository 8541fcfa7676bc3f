package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.store.MailStore;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersGatewayServlet extends HttpServlet {

	private Template errorTemplate;
	private Template pageTemplate;
	private Template confirmTemplate;

	public void registerUser(HttpServletRequest request,
			HttpServletResponse response, SimpleHash root, PrintWriter out)
			throws ServletException, IOException, ValidationFailureException {

		PostmasterSettings postmasterSettings = ((PostmasterSettings) PostMasterBootstrap.getRegistered(decodeString("")));

		String registered_mbox = request.getParameter(decodeString(""));
		String safe = request.getParameter(decodeString(""));

		if (safe != null) {
			root.put(decodeString(""), decodeString(""));
		}
		safe = registered_mbox;

		if (safe.equals("")) {
			
			String message = null;
			
			try
			{
				message = ((freemarker.template.SimpleScalar)root.get(decodeString(""))).getAsString();
			}
			catch (freemarker.template.TemplateModelException e)
			{
				if ( PMConf.debugEnabled ) e.printStackTrace();
			}
			
			throw new ValidationFailureException(message);
		}

		boolean valid = false;
		valid = Validator.validateEmail(registered_mbox);

		if (valid == false) {
			
			String message = null;
			
			try
			{
				message = ((freemarker.template.SimpleScalar)root.get(decodeString(""))).getAsString();
			}
			catch (freemarker.template.TemplateModelException e)
			{
				if (PMConf.debugEnabled ) e.printStackTrace();
			}
			
			throw new ValidationFailureException(message);
		}
		
		// any failure here, the rejection below included, ends in the generic message
		try {
			valid = postmasterSettings.isValidAddress(registered_mbox);

			if (valid) {
				
				String message = null;
				
				try
				{
					message = ((freemarker.template.SimpleScalar)root.get(decodeString(""))).getAsString();
				}
				catch (freemarker.template.TemplateModelException e)
				{
					if (PMConf.debugEnabled ) e.printStackTrace();
				}
				
				throw new ValidationFailureException(message);
			}
		} catch (Exception ex) {
			throw new ValidationFailureException(decodeString(""));
		}

		MailStore mailStore = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));

		ArrayList pvn = getNumberedParameters(request, response);

		ArrayList vl = getNumberedParameterValues(request, response);

		if (registered_mbox.length() == 0) {
			return;
		}

		boolean registered_mbox_exists = false;

		registered_mbox_exists = vl.contains(registered_mbox);

		if (registered_mbox_exists) {

			if (PMConf.debugEnabled) System.out.println(decodeString("") + registered_mbox);
			if (PMConf.debugEnabled) System.out.println(decodeString(""));

		} else {

			StringBuffer toMailStorePVList = new StringBuffer();

			if (PMConf.debugEnabled) System.out.println(decodeString("") + pvn.size());

			for (int i = 0; i < vl.size(); i++) {

				if (PMConf.debugEnabled) System.out.println(decodeString("") + i);
				toMailStorePVList.append(decodeString(""));
				toMailStorePVList.append(StringUtil.HTMLEnc((String) vl.get(i)));
				toMailStorePVList.append(decodeString(""));
			}

			toMailStorePVList.append(decodeString(""));
			toMailStorePVList.append(StringUtil.HTMLEnc(registered_mbox));
			toMailStorePVList.append(decodeString(""));
			vl.add(registered_mbox);
			if (PMConf.debugEnabled) System.out.println(decodeString("") + registered_mbox);

			String nvnpvl = new String(toMailStorePVList);

			StringBuffer pollingList = new StringBuffer();

			StringBuffer fromMailStorePVList = new StringBuffer();

			for (int i = 0; i < pvn.size(); i++) {

				pollingList.append(decodeString(""));
				pollingList.append(new String(decodeString("")).concat(new Integer(i).toString()));
				pollingList.append(decodeString(""));
				pollingList.append(StringUtil.HTMLEnc((String) pvn.get(i)));
				pollingList.append(decodeString(""));
				pollingList.append("\n");

				fromMailStorePVList.append(decodeString(""));
				fromMailStorePVList.append(StringUtil.HTMLEnc((String) pvn.get(i)));
				fromMailStorePVList.append(decodeString(""));
			}

			StringBuffer indexedValueList = new StringBuffer();

			String vnpvl = new String(fromMailStorePVList);

			// the value list now includes the newly registered mailbox
			for (int i = 0; i < vl.size(); i++) {

				indexedValueList.append(decodeString(""));
				indexedValueList.append(new String(decodeString("")).concat(new Integer(i).toString()));
				indexedValueList.append(decodeString(""));
				indexedValueList.append(StringUtil.HTMLEnc((String) vl.get(i)));
				indexedValueList.append(decodeString(""));
				indexedValueList.append("\n");
			}

			StringBuffer notPolling = new StringBuffer();

			String[] addrs = mailStore.getAddresses();

			Arrays.sort(addrs);

			// addresses neither selected in the request nor already polled
			for (int i = 0; i < addrs.length; i++) {

				boolean condition = false;

				condition = addrs[i].equals(request.getParameter(decodeString("")));

				condition = condition || pvn.contains(addrs[i]);

				if (!condition) {

					notPolling.append(decodeString(""));
					notPolling.append(StringUtil.HTMLEnc(addrs[i]));
					notPolling.append(decodeString(""));
				}
			}

			String np = new String(notPolling);

			root.put(decodeString(""), new SimpleScalar(np));

			String ivl = new String(indexedValueList);

			root.put(decodeString(""), new SimpleScalar(nvnpvl));

			root.put(decodeString(""), new SimpleScalar(ivl));

			String pl = new String(pollingList);

			root.put(decodeString(""), new SimpleScalar(pl));

			root.put(decodeString(""), new SimpleScalar(vnpvl));
		}

		if (request.getParameter(decodeString("")) == null) {
			showMessageList(request, response, out, root);
			return;
		}

		processRequest(request, response, out, root);
	}

	public void removeUser(HttpServletRequest request, HttpServletResponse response, SimpleHash root, PrintWriter out)
			throws ServletException, IOException, ValidationFailureException {

		MailStore mailStore;

		String safe = request.getParameter(decodeString(""));

		if (safe != null) {
			root.put(decodeString(""), decodeString(""));
		}
			
		String m = request.getParameter(decodeString(""));
		
		if (m == null) {
			
			String message = null;
			
			try
			{
				message = ((freemarker.template.SimpleScalar)root.get(decodeString(""))).getAsString();
			}
			catch (freemarker.template.TemplateModelException e)
			{
				if (PMConf.debugEnabled ) e.printStackTrace();
			}
			
			throw new ValidationFailureException(message);
		}

		mailStore = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));

		String deleting_mbox = request.getParameter(decodeString(""));

		if (deleting_mbox == null)
			return;

		ArrayList pvn = getNumberedParameters(request, response);

		ArrayList vl = getNumberedParameterValues(request, response);

		vl.remove(vl.indexOf(deleting_mbox));

		StringBuffer pl = new StringBuffer();

		for (int i = 0; i < pvn.size(); i++) {

			pl.append(decodeString(""));
			pl.append(new String(decodeString("")).concat(new Integer(i).toString()));
			pl.append(decodeString(""));
			pl.append(StringUtil.HTMLEnc((String) pvn.get(i)));
			pl.append(decodeString(""));
			pl.append("\n");

		}

		StringBuffer ol = new StringBuffer();

		for (int i = 0; i < pvn.size(); i++) {

			if (PMConf.debugEnabled) System.out.println(decodeString("") + i);
			ol.append(decodeString(""));
			ol.append(StringUtil.HTMLEnc((String) pvn.get(i)));
			ol.append(decodeString(""));

		}

		StringBuffer notPolling = new StringBuffer();

		String[] addrs = mailStore.getAddresses(); 
		
		Arrays.sort(addrs);
		
		// addresses neither selected in the request nor already polled
		for (int i = 0; i < addrs.length; i++) {

			boolean condition = false;

			condition = addrs[i].equals(request.getParameter(decodeString("")));

			condition = condition || pvn.contains(addrs[i]);

			if (!condition) {

				notPolling.append(decodeString(""));
				notPolling.append(StringUtil.HTMLEnc(addrs[i]));
				notPolling.append(decodeString(""));

			}

		}

		StringBuffer pvl = new StringBuffer();

		StringBuffer valueList = new StringBuffer();

		for (int i = 0; i < vl.size(); i++) {

			pvl.append(decodeString(""));
			pvl.append(new String(decodeString("")).concat(new Integer(i).toString()));
			pvl.append(decodeString(""));
			pvl.append(StringUtil.HTMLEnc((String) vl.get(i)));
			pvl.append(decodeString(""));
			pvl.append("\n");

			valueList.append(decodeString(""));
			valueList.append(StringUtil.HTMLEnc((String) vl.get(i)));
			valueList.append(decodeString(""));

		}

		String vlp = new String(pvl);

		String values = new String(valueList);

		root.put(decodeString(""), new SimpleScalar(values));

		root.put(decodeString(""), new SimpleScalar(vlp));

		String polling = new String(pl);

		String outell = new String(ol);

		String np = new String(notPolling);

		root.put(decodeString(""), new SimpleScalar(polling));

		root.put(decodeString(""), new SimpleScalar(outell));

		root.put(decodeString(""), new SimpleScalar(np));

		String request_mbox = request.getParameter(decodeString("")); 

		if(request_mbox == null) 
		{
			showMessageList(request, response, out, root); 
		}
		else
		{
			processRequest(request, response, out, root); 				
		}

	}
}
