package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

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
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersRegularServlet extends HttpServlet {


	// A SimpleHash for our template engine
	private SimpleHash model = null;


	// Our local user table
	private MailStore userDirectory = (MailStore) PostMasterBootstrap.getRegistered(decode(""));


	private Template primaryTemplate;


	private Template secondaryTemplate;



	public void addUser(HttpServletRequest request, HttpServletResponse response, SimpleHash model, PrintWriter out) throws ServletException, IOException, ValidationFailureException {

		PostmasterSettings settings = (PostmasterSettings) PostMasterBootstrap.getRegistered(decode(""));
		String testParam = new String(request.getParameter(decode("")).trim());

		// Check against the basic validate methods
		if (testParam.trim().length() == 0) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}
		if (!Validator.validateEmail(testParam)) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}
		// Any failure here, including the rejection itself, ends with the general failure message
		try {
			if (settings.isValidAddress(testParam)) {
				String message = null;
				try {
					message = ((SimpleScalar) model.get(decode(""))).getAsString();
				} catch (TemplateModelException e) {
					if (PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				throw new ValidationFailureException(message);
			}
		} catch (Exception failure) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}

		ArrayList derivedUsers = collectParameters(request, response);
		ArrayList oldUsers = collectParameterValues(request, response);
		String trimmedParam = testParam.trim();
		if (trimmedParam.length() != 0) {
			boolean unique = true;
			if (oldUsers.contains(testParam)) {
				if (PMConf.debugEnabled) {
					System.out.println(new StringBuffer().append(decode("")).append(testParam).toString());
				}
				if (PMConf.debugEnabled) {
					System.out.println(decode(""));
				}
				unique = false;
			}
			if (unique) {
				StringBuffer addString = new StringBuffer();
				if (PMConf.debugEnabled) {
					System.out.println(new StringBuffer().append(decode("")).append(derivedUsers.size()).toString());
				}
				// Carry the previous users along and append the new one
				for (int index = 0; index < oldUsers.size(); index++) {
					if (PMConf.debugEnabled) {
						System.out.println(new StringBuffer().append(decode("")).append(index).toString());
					}
					addString.append(decode(""));
					addString.append((String) oldUsers.get(index));
					addString.append(decode(""));
				}
				addString.append(decode(""));
				addString.append(testParam);
				addString.append(decode(""));
				oldUsers.add(testParam);
				if (PMConf.debugEnabled) {
					System.out.println(new StringBuffer().append(decode("")).append(testParam).toString());
				}
				String outputString = new String(addString);
				StringBuffer pickerString = new StringBuffer();
				StringBuffer submakeListString = new StringBuffer();
				for (int index = 0; index < derivedUsers.size(); index++) {
					pickerString.append(decode(""));
					pickerString.append(new String(decode("")).concat(new Integer(index).toString()));
					pickerString.append(decode(""));
					pickerString.append((String) derivedUsers.get(index));
					pickerString.append(decode(""));
					pickerString.append("\n");
					submakeListString.append(decode(""));
					submakeListString.append((String) derivedUsers.get(index));
					submakeListString.append(decode(""));
				}
				StringBuffer oldUsersOptions = new StringBuffer();
				String submakeList = new String(submakeListString);
				for (int index = 0; index < oldUsers.size(); index++) {
					oldUsersOptions.append(decode(""));
					oldUsersOptions.append(new String(decode("")).concat(new Integer(index).toString()));
					oldUsersOptions.append(decode(""));
					oldUsersOptions.append((String) oldUsers.get(index));
					oldUsersOptions.append(decode(""));
					oldUsersOptions.append("\n");
				}
				StringBuffer unselectedUsersBuffer = new StringBuffer();
				String testContent = request.getParameter(decode(""));
				String[] allKnownUsers = userDirectory.listUserNames();
				Arrays.sort(allKnownUsers);
				// Add all of the ones we can *NOT* find
				for (int index = 0; index < allKnownUsers.length; index++) {
					if (allKnownUsers[index].equals(testContent)) {
						continue;
					}
					if (!derivedUsers.contains(allKnownUsers[index])) {
						unselectedUsersBuffer.append(decode(""));
						unselectedUsersBuffer.append(allKnownUsers[index]);
						unselectedUsersBuffer.append(decode(""));
					}
				}
				String envelopedString = new String(unselectedUsersBuffer);
				model.put(decode(""), new SimpleScalar(envelopedString));
				String optionString = new String(oldUsersOptions);
				model.put(decode(""), new SimpleScalar(outputString));
				model.put(decode(""), new SimpleScalar(optionString));
				String nameString = new String(pickerString);
				model.put(decode(""), new SimpleScalar(nameString));
				model.put(decode(""), new SimpleScalar(submakeList));
			}
		}

		String nullString = request.getParameter(decode(""));
		if (PMConf.debugEnabled) {
			System.out.println(new StringBuffer().append(decode("")).append(nullString).toString());
		}
		model.put(decode(""), new SimpleScalar(nullString));
		testParam = request.getParameter(decode(""));
		model.put(decode(""), new SimpleScalar(testParam));
		testParam = Utils.generateHTMLFormattedString(request.getParameter(decode("")));
		model.put(decode(""), new SimpleScalar(testParam));
		testParam = request.getParameter(decode(""));
		model.put(decode(""), new SimpleScalar(testParam));
	}



	public void removeUser(HttpServletRequest request, HttpServletResponse response, SimpleHash model, PrintWriter out) throws ServletException, IOException, ValidationFailureException {
		
		// #1. Validate that this is a valid request to delete a user
		String testParam = request.getParameter(decode(""));
		if (testParam == null) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}
		testParam = request.getParameter(decode(""));
		if (testParam.equals("")) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}
		testParam = new String(request.getParameter(decode("")).trim());

		// #2. Delete the user
		String nullString = testParam;
		if (nullString != null) {
			ArrayList derivedUsers = collectParameters(request, response);
			ArrayList oldUsers = collectParameterValues(request, response);
			oldUsers.remove(oldUsers.indexOf(testParam));
			StringBuffer addString = new StringBuffer();
			for (int index = 0; index < derivedUsers.size(); index++) {
				addString.append(decode(""));
				addString.append(new String(decode("")).concat(new Integer(index).toString()));
				addString.append(decode(""));
				addString.append((String) derivedUsers.get(index));
				addString.append(decode(""));
				addString.append("\n");
			}
			StringBuffer pickerString = new StringBuffer();
			for (int index = 0; index < derivedUsers.size(); index++) {
				if (PMConf.debugEnabled) {
					System.out.println(new StringBuffer().append(decode("")).append(index).toString());
				}
				pickerString.append(decode(""));
				pickerString.append((String) derivedUsers.get(index));
				pickerString.append(decode(""));
			}
			StringBuffer unselectedUsersBuffer = new StringBuffer();
			String testContent = request.getParameter(decode(""));
			String[] allKnownUsers = userDirectory.listUserNames();
			Arrays.sort(allKnownUsers);
			// Add all of the ones we can *NOT* find
			for (int index = 0; index < allKnownUsers.length; index++) {
				if (allKnownUsers[index].equals(testContent)) {
					continue;
				}
				if (!derivedUsers.contains(allKnownUsers[index])) {
					unselectedUsersBuffer.append(decode(""));
					unselectedUsersBuffer.append(allKnownUsers[index]);
					unselectedUsersBuffer.append(decode(""));
				}
			}
			StringBuffer oldUsersOptions = new StringBuffer();
			StringBuffer submakeListString = new StringBuffer();
			for (int index = 0; index < oldUsers.size(); index++) {
				oldUsersOptions.append(decode(""));
				oldUsersOptions.append(new String(decode("")).concat(new Integer(index).toString()));
				oldUsersOptions.append(decode(""));
				oldUsersOptions.append((String) oldUsers.get(index));
				oldUsersOptions.append(decode(""));
				oldUsersOptions.append("\n");
				submakeListString.append(decode(""));
				submakeListString.append((String) oldUsers.get(index));
				submakeListString.append(decode(""));
			}
			String optionString = new String(oldUsersOptions);
			String submakeList = new String(submakeListString);
			model.put(decode(""), new SimpleScalar(submakeList));
			model.put(decode(""), new SimpleScalar(optionString));
			String outputString = new String(addString);
			String nameString = new String(pickerString);
			String envelopedString = new String(unselectedUsersBuffer);
			model.put(decode(""), new SimpleScalar(outputString));
			model.put(decode(""), new SimpleScalar(nameString));
			model.put(decode(""), new SimpleScalar(envelopedString));
		}

		nullString = request.getParameter(decode(""));
		if (PMConf.debugEnabled) {
			System.out.println(new StringBuffer().append(decode("")).append(nullString).toString());
		}
		model.put(decode(""), new SimpleScalar(nullString));
		testParam = request.getParameter(decode(""));
		model.put(decode(""), new SimpleScalar(testParam));
		testParam = Utils.generateHTMLFormattedString(request.getParameter(decode("")));
		model.put(decode(""), new SimpleScalar(testParam));
		testParam = request.getParameter(decode(""));
		model.put(decode(""), new SimpleScalar(testParam));
	}



	private void loadUser(HttpServletRequest request, HttpServletResponse response) {
		// Obtain the requested user name
		String fullString = request.getParameter(decode(""));
		if (PMConf.debugEnabled) {
			System.out.println(new StringBuffer().append(decode("")).append(fullString).toString());
		}
		// Retrieve the user entry associated with this call
		MailRule userToLoad = (MailRule) userDirectory.findUser(fullString);
	}


}
