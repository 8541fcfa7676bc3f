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
import qlc.postmaster.store.MailStore;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersRegularServlet extends HttpServlet {
    private Template secondaryTemplate;
    private MailStore userDirectory = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
    private SimpleHash model = null;

    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private void renderPage(HttpServletRequest request, HttpServletResponse response, String formHolder) {
        boolean strict = Validator.strictMode;
        try {
            response.setContentType(decodeString(""));
            PrintWriter out = new PrintWriter(response.getOutputStream());
            model.put(decodeString(""), PMConf.siteTitle);
            model.put(decodeString(""), decodeString(""));
            handled: {
                if (formHolder.equalsIgnoreCase(decodeString(""))) {
                    String instructions = null;
                    try {
                        instructions = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                    } catch (TemplateModelException tme) {
                        if (PMConf.debugEnabled) {
                            tme.printStackTrace();
                        }
                    }
                    model.put(decodeString(""), instructions);
                    if (!strict) {
                        break handled;
                    }
                }
                String instructions = null;
                try {
                    instructions = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                model.put(decodeString(""), instructions);
            }
            model.put(decodeString(""), response.encodeURL(decodeString("")));
            secondaryTemplate.process(model, out);
            out.close();
        } catch (IOException e) {}
    }

    private void renderForm(HttpServletRequest request, HttpServletResponse response, String formHolder) {
        boolean strict = Validator.strictMode;
        try {
            response.setContentType(decodeString(""));
            PrintWriter info = new PrintWriter(response.getOutputStream());
            model.put(decodeString(""), PMConf.siteTitle);
            model.put(decodeString(""), decodeString(""));
            handled: {
                if (formHolder.equalsIgnoreCase(decodeString(""))) {
                    String instructions = null;
                    try {
                        instructions = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                    } catch (TemplateModelException tme) {
                        if (PMConf.debugEnabled) {
                            tme.printStackTrace();
                        }
                    }
                    model.put(decodeString(""), instructions);
                    if (!strict) {
                        break handled;
                    }
                }
                String instructions = null;
                try {
                    instructions = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                model.put(decodeString(""), instructions);
            }
            model.put(decodeString(""), response.encodeURL(decodeString("")));
            secondaryTemplate.process(model, info);
            info.close();
        } catch (IOException e) {}
    }

    public ArrayList collectParameters(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String strAdded;
        int addedCount = 0;

        ArrayList addedUsers = new ArrayList();

        String tmp = new String(decodeString(""));
        while ((strAdded = request.getParameter(tmp)) != null) {
            strAdded = strAdded.trim();
            if (PMConf.debugEnabled) {
                System.out.println(decodeString("") + strAdded);
            }
            addedUsers.add(strAdded);
            tmp = decodeString("").concat(new Integer(++addedCount).toString());
        }

        return addedUsers;
    }

    public ArrayList collectParameterValues(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String strAdded;
        int addedCount = 0;

        ArrayList addedUsers = new ArrayList();

        String tmp = new String(decodeString(""));
        while ((strAdded = request.getParameter(tmp)) != null) {
            strAdded = strAdded.trim();
            if (PMConf.debugEnabled) {
                System.out.println(decodeString("") + strAdded);
            }
            addedUsers.add(strAdded);
            tmp = decodeString("").concat(new Integer(++addedCount).toString());
        }

        return addedUsers;
    }

    public void addItem(HttpServletRequest request, HttpServletResponse response, SimpleHash model, PrintWriter out) throws ServletException, IOException, ValidationFailureException {
        boolean strict = Validator.strictMode;
        int notListed = 1;
        String added = request.getParameter(decodeString(""));
        validated: {
            if (!strict) {
                if (added == null) {
                    String emailMissingError = null;
                    try {
                        emailMissingError = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                    } catch (TemplateModelException tme) {
                        if (PMConf.debugEnabled) {
                            tme.printStackTrace();
                        }
                    }
                    throw new ValidationFailureException(emailMissingError);
                }
                added = request.getParameter(decodeString(""));
                if (strict) {
                    break validated;
                }
            }
            if (added.equals("")) {
                String emailMissingError = null;
                try {
                    emailMissingError = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                throw new ValidationFailureException(emailMissingError);
            }
            added = new String(request.getParameter(decodeString("")).trim());
        }

        StringBuffer addedOptions = new StringBuffer();
        response.setContentType(decodeString(""));

        ArrayList addedUsers = collectParameters(request, response);
        ArrayList valuesUsers = collectParameterValues(request, response);

        String value = added;
        if (!strict) {
            if (value.length() != 0) {
                int state = addedUsers.contains(added) ? 1 : 0;
                if (!strict) {
                    if (state != 0) {
                        int debug = PMConf.debugEnabled ? 1 : 0;
                        reported: {
                            if (!strict) {
                                if (debug != 0) {
                                    System.out.println(new StringBuffer().append(decodeString("")).append(added)
                                            .toString());
                                }
                                debug = PMConf.debugEnabled ? 1 : 0;
                                if (strict) {
                                    break reported;
                                }
                            }
                            if (debug != 0) {
                                System.out.println(decodeString(""));
                            }
                            debug = 0;
                        }
                        notListed = debug;
                    }
                    state = notListed;
                }
                // Only a name that is not listed yet is appended to the options
                building: {
                    if (!strict) {
                        if (state == 0) {
                            break building;
                        }
                        state = PMConf.debugEnabled ? 1 : 0;
                    }
                    if (!strict) {
                        if (state != 0) {
                            System.out.println(new StringBuffer()
                                    .append(decodeString(""))
                                    .append(addedUsers.size()).toString());
                        }
                        state = 0;
                    }
                    int index = state;
                    int checkBound;
                    if (strict) {
                        checkBound = 0;
                    } else {
                        checkBound = 1;
                    }
                    while (true) {
                        boolean debug;
                        if (checkBound != 0) {
                            if (index < addedUsers.size()) {
                                checkBound = 0;
                                continue;
                            }
                            addedOptions.append(decodeString(""));
                            addedOptions.append(escapeHtml(added));
                            addedOptions.append(decodeString(""));
                            addedUsers.add(added);
                            debug = PMConf.debugEnabled;
                            if (!strict) {
                                if (debug) {
                                    System.out.println(new StringBuffer()
                                            .append(decodeString("")).append(added)
                                            .toString());
                                }
                                break;
                            }
                        } else {
                            debug = PMConf.debugEnabled;
                        }
                        if (debug) {
                            System.out.println(new StringBuffer().append(decodeString(""))
                                    .append(index).toString());
                        }
                        addedOptions.append(decodeString(""));
                        addedOptions.append(escapeHtml((String) addedUsers.get(index)));
                        addedOptions.append(decodeString(""));
                        index++;
                        checkBound = 1;
                    }
                }
                String addedOptionsHtml = new String(addedOptions);
                StringBuffer availableOptions = new StringBuffer();
                String selected = request.getParameter(decodeString(""));
                if (PMConf.debugEnabled) {
                    System.out.println(new StringBuffer().append(decodeString("")).append(selected)
                            .toString());
                }
                String[] deletedUsers = userDirectory.getUserNames();
                Arrays.sort(deletedUsers);
                int nLoops = deletedUsers.length;
                int index = 0;
                int checkBound;
                if (strict) {
                    checkBound = 0;
                } else {
                    checkBound = 1;
                }
                scan: while (true) {
                    skip: {
                        boolean matched;
                        test: {
                            if (checkBound != 0) {
                                if (index < nLoops) {
                                    checkBound = 0;
                                    continue;
                                }
                                matched = PMConf.debugEnabled;
                                if (!strict) {
                                    if (matched) {
                                        System.out.println(new StringBuffer()
                                                .append(decodeString(""))
                                                .append((Object) availableOptions).toString());
                                    }
                                    StringBuffer addedRows = new StringBuffer();
                                    int row = 0;
                                    int rowCheck;
                                    if (strict) {
                                        rowCheck = 0;
                                    } else {
                                        rowCheck = 1;
                                    }
                                    while (true) {
                                        if (rowCheck != 0) {
                                            if (row < addedUsers.size()) {
                                                rowCheck = 0;
                                                continue;
                                            }
                                            StringBuffer valueRows = new StringBuffer();
                                            StringBuffer valueList = new StringBuffer();
                                            int valueIndex = 0;
                                            if (!strict) {
                                                int valueCheck;
                                                if (strict) {
                                                    valueCheck = 0;
                                                } else {
                                                    valueCheck = 1;
                                                }
                                                while (true) {
                                                    if (valueCheck != 0) {
                                                        if (valueIndex < valuesUsers.size()) {
                                                            valueCheck = 0;
                                                            continue;
                                                        }
                                                        String valueRowsHtml = new String(valueRows);
                                                        String valueListHtml = new String(valueList);
                                                        model.put(decodeString(""), new SimpleScalar(valueListHtml));
                                                        model.put(decodeString(""), new SimpleScalar(valueRowsHtml));
                                                        String availableHtml = new String(availableOptions);
                                                        String addedRowsHtml = new String(addedRows);
                                                        model.put(decodeString(""), new SimpleScalar(addedRowsHtml));
                                                        model.put(decodeString(""), new SimpleScalar(addedOptionsHtml));
                                                        if (!strict) {
                                                            model.put(decodeString(""), new SimpleScalar(availableHtml));
                                                            break scan;
                                                        }
                                                    } else {
                                                        valueRows.append(decodeString(""));
                                                        valueRows.append(new String(decodeString(""))
                                                                .concat(new Integer(valueIndex).toString()));
                                                        valueRows.append(decodeString(""));
                                                        valueRows.append(escapeHtml((String) valuesUsers.get(valueIndex)));
                                                        valueRows.append(decodeString(""));
                                                        valueRows.append("\n");
                                                        valueList.append(decodeString(""));
                                                        valueList.append(escapeHtml((String) valuesUsers.get(valueIndex)));
                                                        valueList.append(decodeString(""));
                                                    }
                                                    valueIndex++;
                                                    valueCheck = 1;
                                                }
                                            }
                                        } else {
                                            addedRows.append(decodeString(""));
                                        }
                                        addedRows.append(new String(decodeString("")).concat(new Integer(row).toString()));
                                        addedRows.append(decodeString(""));
                                        addedRows.append(escapeHtml((String) addedUsers.get(row)));
                                        addedRows.append(decodeString(""));
                                        addedRows.append("\n");
                                        row++;
                                        rowCheck = 1;
                                    }
                                }
                            } else {
                                matched = deletedUsers[index].equals(selected);
                                if (strict) {
                                    break test;
                                }
                            }
                            if (matched) {
                                break skip;
                            }
                            matched = addedUsers.contains(deletedUsers[index]);
                        }
                        if (!matched) {
                            availableOptions.append(decodeString(""));
                            availableOptions.append(escapeHtml(deletedUsers[index]));
                            availableOptions.append(decodeString(""));
                        }
                    }
                    index++;
                    checkBound = 1;
                }
            }
            value = request.getParameter(decodeString(""));
        }

        if (!strict) {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(value).toString());
            }
            model.put(decodeString(""), new SimpleScalar(value));
        }
        String pageValue = request.getParameter(decodeString(""));
        model.put(decodeString(""), new SimpleScalar(pageValue));
        String imageLocation = Utils.generateHTMLFormattedString(request.getParameter(decodeString("")));
        model.put(decodeString(""), new SimpleScalar(imageLocation));
        String extraValue = request.getParameter(decodeString(""));
        model.put(decodeString(""), new SimpleScalar(extraValue));
    }

    public void removeItem(HttpServletRequest request, HttpServletResponse response, SimpleHash model, PrintWriter out) throws ServletException, IOException, ValidationFailureException {
        boolean strict = Validator.strictMode;
        response.setContentType(decodeString(""));
        String added = request.getParameter(decodeString(""));
        if (!strict) {
            if (added == null) {
                String emailMissingError = null;
                try {
                    emailMissingError = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                throw new ValidationFailureException(emailMissingError);
            }
            added = request.getParameter(decodeString(""));
        }

        if (!strict) {
            if (added.equals("")) {
                String emailMissingError = null;
                try {
                    emailMissingError = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                throw new ValidationFailureException(emailMissingError);
            }
            added = new String(request.getParameter(decodeString("")).trim());
        }

        String value = added;
        if (!strict) {
            if (value != null) {
                ArrayList addedUsers = collectParameters(request, response);
                ArrayList valuesUsers = collectParameterValues(request, response);

                addedUsers.remove(addedUsers.indexOf(added));
                StringBuffer addedRows = new StringBuffer();
                int row = 0;
                int rowCheck;
                if (strict) {
                    rowCheck = 0;
                } else {
                    rowCheck = 1;
                }
                rows: while (true) {
                    if (rowCheck != 0) {
                        if (row < addedUsers.size()) {
                            rowCheck = 0;
                            continue;
                        }
                        StringBuffer addedOptions = new StringBuffer();
                        int z = 0;
                        if (!strict || !strict) {
                            while (true) {
                                if (z >= addedUsers.size()) {
                                    StringBuffer availableOptions = new StringBuffer();
                                    String selected = request.getParameter(decodeString(""));
                                    String[] deletedUsers = userDirectory.getUserNames();
                                    Arrays.sort(deletedUsers);
                                    int nLoops = deletedUsers.length;
                                    int j = 0;
                                    if (!strict || !strict) {
                                        while (true) {
                                            skip: {
                                                boolean matched;
                                                if (j >= nLoops) {
                                                    StringBuffer valueRows = new StringBuffer();
                                                    StringBuffer valueList = new StringBuffer();
                                                    int y = 0;
                                                    if (!strict || !strict) {
                                                        while (true) {
                                                            if (y >= valuesUsers.size()) {
                                                                String valueRowsHtml = new String(valueRows);
                                                                String valueListHtml = new String(valueList);
                                                                model.put(decodeString(""), new SimpleScalar(valueListHtml));
                                                                model.put(decodeString(""), new SimpleScalar(valueRowsHtml));
                                                                String addedRowsHtml = new String(addedRows);
                                                                String addedOptionsHtml = new String(addedOptions);
                                                                String availableHtml = new String(availableOptions);
                                                                if (!strict) {
                                                                    if (!strict) {
                                                                        if (PMConf.debugEnabled) {
                                                                            System.out.println(new StringBuffer()
                                                                                    .append(decodeString(""))
                                                                                    .append(availableHtml).toString());
                                                                        }
                                                                        model.put(decodeString(""),
                                                                                new SimpleScalar(addedRowsHtml));
                                                                        model.put(decodeString(""),
                                                                                new SimpleScalar(addedOptionsHtml));
                                                                    }
                                                                    model.put(decodeString(""), new SimpleScalar(availableHtml));
                                                                    break rows;
                                                                }
                                                            } else {
                                                                valueRows.append(decodeString(""));
                                                                valueRows.append(new String(decodeString(""))
                                                                        .concat(new Integer(y).toString()));
                                                                valueRows.append(decodeString(""));
                                                                valueRows.append(escapeHtml((String) valuesUsers.get(y)));
                                                                valueRows.append(decodeString(""));
                                                                valueRows.append("\n");
                                                                valueList.append(decodeString(""));
                                                                valueList.append(escapeHtml((String) valuesUsers.get(y)));
                                                                valueList.append(decodeString(""));
                                                            }
                                                            y++;
                                                        }
                                                    }
                                                    matched = addedUsers.contains(deletedUsers[j]);
                                                } else {
                                                    matched = deletedUsers[j].equals(selected);
                                                    if (!strict) {
                                                        if (matched) {
                                                            break skip;
                                                        }
                                                        matched = addedUsers.contains(deletedUsers[j]);
                                                    }
                                                }
                                                if (!matched) {
                                                    availableOptions.append(decodeString(""));
                                                    availableOptions.append(escapeHtml(deletedUsers[j]));
                                                    availableOptions.append(decodeString(""));
                                                }
                                            }
                                            j++;
                                        }
                                    }
                                } else {
                                    if (PMConf.debugEnabled) {
                                        System.out.println(new StringBuffer()
                                                .append(decodeString("")).append(z).toString());
                                    }
                                    addedOptions.append(decodeString(""));
                                    addedOptions.append(escapeHtml((String) addedUsers.get(z)));
                                    addedOptions.append(decodeString(""));
                                }
                                z++;
                            }
                        }
                    } else {
                        addedRows.append(decodeString(""));
                    }
                    addedRows.append(new String(decodeString("")).concat(new Integer(row).toString()));
                    addedRows.append(decodeString(""));
                    addedRows.append(escapeHtml((String) addedUsers.get(row)));
                    addedRows.append(decodeString(""));
                    addedRows.append("\n");
                    row++;
                    rowCheck = 1;
                }
            }
            value = request.getParameter(decodeString(""));
        }

        if (!strict) {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(value).toString());
            }
            model.put(decodeString(""), new SimpleScalar(value));
        }
        String parameterValue = request.getParameter(decodeString(""));
        model.put(decodeString(""), new SimpleScalar(parameterValue));
        String imageLocation = Utils.generateHTMLFormattedString(request.getParameter(decodeString("")));
        model.put(decodeString(""), new SimpleScalar(imageLocation));
        String extraValue = request.getParameter(decodeString(""));
        model.put(decodeString(""), new SimpleScalar(extraValue));
    }
}
