package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import qlc.postmaster.license.License;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.license.LicenseException;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersGatewayServlet extends HttpServlet {

    private static final String EMPTY = "";
    private static final String BLANK = "";

    // Objects initialized in servlet's init method
    private Template pageTemplate;
    private Template confirmTemplate;
    private Template errorTemplate;

    // This data model will be made available to all requests
    private SimpleHash model = null;

	/** Whether the licence has no type. */
	private static boolean debugFlag;

    /**
     * Initializes the servlet by preparing the templates.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

		debugFlag=License.hasNoType();
		if (PMConf.debugEnabled)
			System.out.println(decodeString("")+debugFlag);

        String pagePath = getServletContext()
                .getRealPath(decodeString(""));
        String errorPath = getServletContext()
                .getRealPath(decodeString(""));
        String confirmPath = getServletContext()
                .getRealPath(decodeString(""));

        if (PMConf.debugEnabled)
            System.out.println(decodeString(""));

        if (pagePath!=null && errorPath!=null) {
            try {
                pageTemplate = new Template(pagePath);
                confirmTemplate = new Template(confirmPath);
                errorTemplate = new Template(errorPath);
            } catch (IOException ex) {
                throw new UnavailableException(
                decodeString("")+pagePath+
                decodeString("")+ex.toString());
            }
        }
        else throw new UnavailableException(
            decodeString(""));
    }


    /**
     * <code>doGet</code> just hands over the get request to
     * doPost - which is where everything we do is.
	 * @param request HTTP servlet request.
	 * @param response HTTP servlet response.
     */
    public void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
        if (PMConf.debugEnabled)
            System.out.println(decodeString(""));
        doPost(request, response);
    }

    /**
     * <code>doPost</code> does all of the work for the servlet,
     * creating objects for the first time, and processing all
     * requests.
	 * @param request HTTP servlet request.
	 * @param response HTTP servlet response.
     */
    public void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
    	
    	boolean development = Validator.strictMode;

        // Specify the content type of the page we will be displaying
        response.setContentType(decodeString(""));

		PrintWriter writer = response.getWriter();

        // PHASE 1:
        // Populate the data model with words in appropriate language.
        try {

			LangResourceWrapper langWrapper = null;
			
			if (!PMConf.debugEnabled) {
				langWrapper = PMConf.langWrapper;
			}

			if (development) {
			} else {
				if (langWrapper==null)
					langWrapper = new LangResourceWrapper(PMConf.languageDictionary);
			}

			model = langWrapper.getAllResources(decodeString(""));
			langWrapper = null;

        } catch (Exception ex) {
            if (PMConf.debugEnabled)
                ex.printStackTrace();
        }

        if (PMConf.debugEnabled)
            System.out.println(decodeString(""));

        // Always make the path of this Servlet visible to the template, which
        // needs it to define the form tag
        model.put(decodeString(""),
                response.
                encodeURL(decodeString("")));

        // Information about memory usage.
		String memoryBlocks = MemoryProcessor.getInstance()
			.getMemoryBlocks(decodeString("")); 
        model.put(decodeString(""),
            memoryBlocks);


		// Identify whether we are running in Language Pack mode.
		String inBuiltLanguageFlag = BLANK;

		if (!development) {
			if (License.getIntlRespFlag()==1) {
				if(development)
					inBuiltLanguageFlag=BLANK;
			} else {
				inBuiltLanguageFlag=BLANK;
			}
		}

        // Identify the present configuration status, used by template.
        model.put(decodeString(""),
            License.isConfigured());

        // PHASE 2:
        // Initialize, collect and validate information about the
        // current request.
        String saveNow = null;

        try {

			if (development) {
				// Only these two actions are handled in development mode
				if (request.getParameter(decodeString("")).equals(decodeString(""))) {
					removeItem(request, response, model, writer);
				}
				if (request.getParameter(decodeString("")).equals(decodeString(""))) {
					saveUserForm(request, response, writer, model);
				}
			} else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
				if (hasEntries()) {
					processRequest(request, response, writer, model);
				} else {
					saveNow = "";
					String message = null;
					try {
						message = ((SimpleScalar) model.get(decodeString(""))).
								getAsString();
					} catch (TemplateModelException ex) {
						if (PMConf.debugEnabled)
							ex.printStackTrace();
					}
					throw new ValidationFailureException(message);
				}
			} else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
				if (hasEntries()) {
					showMessageList(request, response, writer, model);
				} else {
					saveNow = "";
					String message = null;
					try {
						message = ((SimpleScalar) model.get(decodeString(""))).
								getAsString();
					} catch (TemplateModelException ex) {
						if (PMConf.debugEnabled)
							ex.printStackTrace();
					}
					throw new ValidationFailureException(message);
				}
			} else if (request.getParameter(decodeString(""))
					.equals(decodeString(""))) {
				removeItem(request, response, model, writer);
			} else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
                addItem(request, response, model, writer);
            } else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
                removeUser(request, response, model, writer);
            } else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
                registerUser(request, response, model, writer);
            } else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
                saveUserForm(request, response, writer, model);
            }
            
            // Show the form unless the action asks otherwise
            if (!request.getParameter(decodeString(""))
                .equals(decodeString(""))) {
                
                model.put(decodeString(""),
                        response.
                        encodeURL(decodeString("")));
                pageTemplate.process(model, writer);
            }

        } catch (LicenseException e) {

            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), e.getMessage());
            model.put(decodeString(""),
                        response.encodeURL(decodeString("")));
            errorTemplate.process(model, writer);

        } catch (ValidationFailureException ex) {

            model.put(decodeString(""),
                        false);
            model.put(decodeString(""), decodeString(""));

            String lastAction = saveNow;
            if (!development && lastAction!=null) {
                model.put(decodeString(""),
                        response.
                        encodeURL(decodeString("")));
            } else {
                if (!development) {
                    lastAction = request.getParameter(decodeString(""));
                }
                if (lastAction==null) {
                    model.put(decodeString(""),
                    response.encodeURL(decodeString("")+
                    request.getParameter(decodeString(""))));

					if (development) {
						model.put(decodeString(""),
						response.encodeURL(decodeString("")));
					}
                } else {
                    model.put(decodeString(""),
                    response.encodeURL(decodeString("")));
                }
            }

            int index = ex.toString().indexOf(':');
            String exMessage = ex.toString().substring(index+1);
            String intlMessage = exMessage;

            model.put(decodeString(""), intlMessage);

            errorTemplate.process(model, writer);

        }  finally {
            model = null;
        }

        writer.close();
    }

}
