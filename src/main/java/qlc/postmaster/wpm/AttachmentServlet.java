/*
 * Serves a per-session attachment area. GET shows the files already attached. POST either uploads
 * a multipart file into the session's directory under the data directory, or deletes one file by
 * its list index. Both handlers validate the session through SessionManager, load localized
 * resources into the model hash, then pass control to uploadFiles, deleteAttachment or
 * listAttachments, each of which ends by rendering a FreeMarker template. The session holds the
 * attachment name list, the directory name and the used size in KB; listAttachments writes that
 * size and getRemainingQuota reads it back to cap the next upload.
 */
package qlc.postmaster.wpm;

import com.oreilly.servlet.MultipartRequest;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * The request handlers are synchronized on the servlet instance because they all read and write
 * the single model field, so only one request at a time builds, fills and renders it.
 */
public class AttachmentServlet extends HttpServlet {
    /**
     * Template data for the request being handled; it is null between requests and rebuilt from
     * the language resources at the start of doGet and doPost.
     */
    private SimpleHash model = null;
    private Template listTemplate;
    private Template errorTemplate;
    private Template sessionErrorTemplate;
    private static final String emptyTextOne = "";
    private static final String emptyTextTwo = "";
    /**
     * Quota values from getRemainingQuota are in KB and are multiplied by BYTES_PER_KB before
     * being compared with byte counts, so DEFAULT_QUOTA of 10240 KB allows 10,485,760 bytes.
     */
    private static final int BYTES_PER_KB = 1024;
    private static final int DEFAULT_QUOTA = 10240;

    /**
     * Resolves the three template names against the web application's real path and parses each
     * template once. An IOException becomes UnavailableException, so the container takes the
     * servlet out of service rather than serving it without its templates.
     */
    public void init(ServletConfig cfg) throws ServletException {
        super.init(cfg);
        String tmplPath = getServletContext()
               .getRealPath(decode(emptyTextOne));
        String sessionTmplPath = getServletContext()
               .getRealPath(decode(""));
        String errTmplPath = getServletContext()
               .getRealPath(decode(""));

        try {
            listTemplate = new Template(tmplPath);
            sessionErrorTemplate = new Template(sessionTmplPath);
            errorTemplate = new Template(errTmplPath);
        } catch (IOException ioe) {
            throw new UnavailableException(decode(emptyTextOne) +
                ioe.toString());
        }
    }

    /**
     * Validates the session and then renders the current attachment list. Nothing is written when
     * dbgEnbl is set. Each of the three session exceptions renders sessionErrorTemplate instead,
     * while UnAuthorizedException is only printed.
     */
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        boolean dbgEnbl = Validator.strictMode;
        res.setContentType(decode("")); 
        SessionManager mgr = SessionManager.getInstance();

        try {
            LangResourceWrapper wrapper = null;

            // The resource wrapper comes from PMConf.langWrapper unless PMConf.debugEnabled is
            // set; a new one is built from PMConf.langDict only when none was obtained and dbgEnbl
            // is off.
            if (!PMConf.debugEnabled) {
                wrapper = PMConf.langWrapper;
            }

            if (!dbgEnbl && wrapper == null) {
                wrapper = new LangResourceWrapper(PMConf.langDict);
            }

            this.model = wrapper.getAllResources(decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        model.put(decode(""), PMConf.valueA);

        try {
            mgr.valSession(req, decode(""));
            HttpSession hs = req.getSession(false);

            // Copies the request parameter into the session only while the attribute is unset, so
            // later requests in the same session keep the first value.
            if (!dbgEnbl && (hs.getAttribute(decode(""))==null)) {
               hs.setAttribute(decode(""), req
                      .getParameter(decode("")));
            }

            if (!dbgEnbl) {
                listAttachments(req, res, hs);
            }                
        } catch (NoSuchSessionException nsse) {
            // NoSuchSessionException and SessionTimedoutException fill the same four model
            // entries, while SessionLockedException below sets only two.
            PrintWriter out = new PrintWriter(res.getOutputStream());
            this.model.put(decode(""),
                new Boolean(false));
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""),
                new Boolean(true));
            sessionErrorTemplate.process(this.model, out);
            out.close();

            return;
        } catch (SessionTimedoutException ste) {
            PrintWriter out = new PrintWriter(res.getOutputStream());
            this.model.put(decode(""),
                new Boolean(false));
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""),
                new Boolean(true));
            sessionErrorTemplate.process(this.model, out);
            out.close();

            return;
        } catch (SessionLockedException sle) {
            PrintWriter out = new PrintWriter(res.getOutputStream());
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""),
                new Boolean(true));
            sessionErrorTemplate.process(this.model, out);
            out.close();

            return;
        } catch (UnAuthorizedException uae) {
            uae.printStackTrace();
        } finally {
            // Runs after every branch, including the early returns above, so the model is cleared
            // once the request is done.
            this.model = null;
        }
    }

    /**
     * A parameter whose trimmed value starts with the delete prefix routes to deleteAttachment;
     * anything else is treated as a multipart upload. Session errors are handled the same way as
     * in doGet.
     */
    public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        boolean dbgEnbl = Validator.strictMode;
        res.setContentType(decode(""));
        SessionManager mgr = SessionManager.getInstance();

        try {
            LangResourceWrapper wrapper = null;

            if (!PMConf.debugEnabled) {
                wrapper = PMConf.langWrapper;
            }

            if (!dbgEnbl && wrapper == null) { 
                wrapper = new LangResourceWrapper(PMConf.langDict);
            }

            this.model = wrapper.getAllResources(decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        model.put(decode(""), PMConf.valueA);

        try {
			
			mgr.valSession(req, decode(""));
            HttpSession hs = req.getSession(false);
            String dirName = (String) hs.getAttribute(decode(""));
            String deleteName = req.getParameter(decode(""));

            // With dbgEnbl set, the request returns after session validation without changing
            // anything or writing a page.
            if (dbgEnbl) {
               return;
            }

            if (deleteName != null &&
                    deleteName.trim().startsWith(decode(""))) {
                deleteAttachment(req, res, hs, deleteName);
            } else {
                uploadFiles(req, res, hs);
            }
        } catch (NoSuchSessionException nsse) {
            PrintWriter out = new PrintWriter(res.getOutputStream());
            this.model.put(decode(""),
                new Boolean(false));
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""),
                new Boolean(true));
            sessionErrorTemplate.process(this.model, out);
            out.close();

            return;
        } catch (SessionTimedoutException ste) {
            PrintWriter out = new PrintWriter(res.getOutputStream());
            this.model.put(decode(""),
                new Boolean(false));
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""),
                new Boolean(true));
            sessionErrorTemplate.process(this.model, out);
            out.close();

            return;
        } catch (SessionLockedException sle) {
            PrintWriter out = new PrintWriter(res.getOutputStream());
            this.model.put(decode(""), decode(""));
            this.model.put(decode(""),
                new Boolean(true));
            sessionErrorTemplate.process(this.model, out);
            out.close();

            return;
        } catch (UnAuthorizedException uae) {
            uae.printStackTrace();
        } finally {
            this.model = null;
        }
    }

    /**
     * Takes the single character at index 6 of deleteName as the list index, so a value whose
     * seventh character is 2 removes entry 2, the index listAttachments published for that row. A
     * non-digit there makes the Integer constructor throw NumberFormatException.
     */
    private void deleteAttachment(HttpServletRequest req,
        HttpServletResponse res, HttpSession hs, String deleteName)
        throws ServletException, IOException {
        String str = deleteName.substring(6, 7);
        int delNum = new Integer(str).intValue();

        ArrayList al = (ArrayList) hs.getAttribute(decode(""));

        String fileName = (String) al.get(delNum);

        String dirName = (String) hs.getAttribute(decode(""));

        String location = PMConf.getDataDir() + dirName +
            PMConf.fileSeparator;
        File fle = new File(location + PMConf.fileSeparator + fileName);
        // Throws IOException before anything is deleted if the canonical path leaves the data
        // directory.
        checkInDataDir(fle.getPath());

        // The list entry is removed only when the file was actually deleted. Removing it shifts
        // later entries down by one, and the listing rendered next renumbers the rows to match.
        if (fle.delete()) {
            al.remove(delNum);
        }

        listAttachments(req, res, hs);
    }

    /**
     * Returns the upload allowance in KB: the limit minus the used KB that listAttachments stored
     * in the session. For example, a stored size of 3000 with the default limit gives 10240 - 3000
     * = 7240. A negative result is clamped to 0 unless dbgEnbl is set.
     */
    private long getRemainingQuota(HttpServletRequest req,
        HttpServletResponse res, HttpSession hs, String dirName)
        throws ServletException, IOException {
        boolean dbgEnbl = Validator.strictMode;
        long remainingQuota = 0;
        long usedSpace = 0;
        MailStore store = null;

        // The used size is kept as a decimal string; when the attribute is missing, nothing counts
        // as used yet.
        String str = (String) hs.getAttribute(decode(""));
        
        if (!dbgEnbl && (str != null)) {
            usedSpace = new Integer(str).intValue();
        }

        if (!dbgEnbl) {
            store = (MailStore) PostMasterBootstrap.getRegistered(decode(""));
        }

        MailRule mr = store.getRule((String) hs.getAttribute(
                    decode("")));
        
        // The rule's batch size replaces DEFAULT_QUOTA only when isTracing() returns true.
        boolean noTracing = mr.isTracing();
        int maxMailSize = DEFAULT_QUOTA;

        if (!dbgEnbl && noTracing) {
            maxMailSize = mr.getBatchSize();
        }

        if (dbgEnbl) {
           maxMailSize = DEFAULT_QUOTA;
        }

        remainingQuota = maxMailSize - usedSpace;

        if (!dbgEnbl && remainingQuota < 0) {
            remainingQuota = 0;
        }

        return remainingQuota;
    }

    /**
     * Saves the posted file within the remaining quota, records its name in the session list and
     * renders the updated listing. A NullPointerException falls back to doGet, which can run here
     * because Java monitors are reentrant for the thread already holding this servlet's lock. An
     * IOException renders errorTemplate.
     */
    private void uploadFiles(HttpServletRequest req, HttpServletResponse res,
        HttpSession hs) throws ServletException, IOException {
        boolean dbgEnbl = Validator.strictMode;
        String dirName = (String) hs.getAttribute(decode(""));
        File fle = null;
        MultipartRequest multi = null;

        try {
            ArrayList al = (ArrayList) hs.getAttribute(decode(""));

            if (!dbgEnbl && al == null) {
                al = new ArrayList();
            }

            String location = PMConf.getDataDir() + dirName +
                PMConf.fileSeparator;
            // Checked before any body data is read, so a directory name that resolves outside the
            // data directory leads to the error page.
            checkInDataDir(location);
            int remainingQuota = (int) getRemainingQuota(req, res, hs,
                    dirName);

            // Compares the whole request size in bytes with the quota; for example, 7240 KB allows
            // 7,413,760 bytes. A content length of -1 (unknown) passes this test and is limited
            // only by MultipartRequest below.
            if ((remainingQuota * BYTES_PER_KB) < req.getContentLength()) {
                /* Flush out the InputStream if quota is exceeded. */
                InputStream in = req.getInputStream();
                byte[] buf = new byte[4096];

                // Reads the body to its end before failing, so the request body is fully consumed
                // before the error page is written.
                while (in.read(buf) != (-1)) {
                    ;
                }

                throw new IOException();
            }

            // MultipartRequest writes the uploaded files into location and throws IOException when
            // the post exceeds the byte limit. That leaves multi null, so the next call raises
            // NullPointerException and the handler below shows the plain listing through doGet.
            try {multi = new MultipartRequest(req, location,
                        remainingQuota * BYTES_PER_KB);}
                catch(IOException e){}



            Enumeration files = multi.getFileNames();
            String name = null;

            // Only the last field name survives the loop, so with several file fields just one
            // file is added to the list.
            while (files.hasMoreElements()) {
                name = (String) files.nextElement();
                System.out.println(decode("")+name);
            }

            fle = multi.getFile(name);

            // The contains check keeps a name from being listed twice when a file with the same
            // name is uploaded again.
            if (!dbgEnbl && !al.contains(fle.getName())) {
                al.add(fle.getName());
            }

            if (dbgEnbl) {
                long length = fle.length();
                listAttachments(req, res, hs);

                return;
            }

            // Storing the list back matters when it was newly created above because the session
            // had none.
            hs.setAttribute(decode(""), al);

            long length = fle.length();
            listAttachments(req, res, hs);
        } catch (NullPointerException npe) {
            this.doGet(req, res);

            return;
        } catch (IOException ioe) {
            PrintWriter out = res.getWriter();
            String err = decode("");
            res.setContentType(decode(""));

            SimpleScalar error = new SimpleScalar(new String(decode(
                        "")));
            this.model.put(decode(""),
                res.encodeURL(decode("")));
            this.model.put(decode(""), error);
            this.model.put(decode(""),
                new SimpleScalar(err));
            errorTemplate.process(this.model, out);
            out.close();

            return;
        } finally {
            this.model = null;
        }
    }

    /**
     * Builds one template row per name in the session list. Each row holds the name, the size
     * split into number and unit at the first space, and the index k that deleteAttachment later
     * parses back. Output is produced only when dbgEnbl is off; when the session has no list, the
     * template is rendered without rows.
     */
    private void listAttachments(HttpServletRequest req,
        HttpServletResponse res, HttpSession hs)
        throws ServletException, IOException {
        boolean dbgEnbl = Validator.strictMode;
        long tempLength = 0;
        long length = 0;
        res.setContentType(decode(""));

        String dirName = (String) hs.getAttribute(decode(""));
        PrintWriter out = new PrintWriter(res.getOutputStream());
        this.model.put(decode(""),
            res.encodeURL(decode("")));

        ArrayList al = (ArrayList) hs.getAttribute(decode(""));
        StringBuffer str1 = new StringBuffer();

        if (!dbgEnbl) {
            if (al != null) {
                str1.setLength(0);
                int count = al.size();
                SimpleHash row = null;
                SimpleList list = new SimpleList();
    
                for (int k = 0; k < count; k++) {
                        row = new SimpleHash();
                        str1.append((String) al.get(k));
    
                        // The separator goes between names and not after the last one; with three
                        // names it is appended after k = 0 and k = 1.
                        if (!dbgEnbl && ((count - k) !=1)) {
                            str1.append("");
                        }
    
                        if (!dbgEnbl) {
                            row.put(decode(""), new SimpleScalar((String) al.get(k)));
                        }
    
                        File fle = new File(PMConf.getDataDir() + dirName +
                                PMConf.fileSeparator + (String) al.get(k));
                        tempLength = fle.length();
                        length += tempLength;
    
                        // The size is formatted from the byte length cast to int. When the text
                        // contains no space, the row gets neither the number nor the unit.
                        String sizeString = Utils.getFormattedSize((int) (fle.length()));
                        int n = sizeString.indexOf(" ");
    
                        if (!dbgEnbl && (n != (-1))) {
                            row.put(decode(""),
                                new SimpleScalar(sizeString.substring(0, n)));
                            row.put(decode(""),
                            new SimpleScalar(sizeString.substring((n + 1),
                                        sizeString.length())));
                        }
    
                        if (!dbgEnbl) {
                            row.put(decode(""), new SimpleScalar(Integer.toString(k)));
                            list.add(row);
                        }
                }
    
                this.model.put(decode(""), list);
                this.model.put(decode(""),
                    new SimpleScalar(new String(str1)));
    
                if (!dbgEnbl) {
                   // The total is kept in whole KB by integer division; for example, files of 1500
                   // and 2000 bytes give 3500 / 1024 = 3. getRemainingQuota reads this value back
                   // as the used space.
                   this.model.put(decode(""), new SimpleScalar(new Long(
                        length / BYTES_PER_KB).toString()));
                    hs.setAttribute(decode(""),
                        new Long(length / BYTES_PER_KB).toString());
                }
            }

            listTemplate.process(this.model, out);
            out.close();
            // Clears the model right after rendering; the callers' finally blocks clear it again.
            this.model = null;
        }
    }
	
    
	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links, so
	 * data/user/../../etc fails. The base itself is accepted, and the prefix ends with a
	 * separator, so a sibling such as /srv/data2 is rejected when the base is /srv/data.
	 */
	private static void checkInDataDir(String location) throws IOException {
		String base = new File(String.valueOf(PMConf.getDataDir())).getCanonicalPath();
		String path = new File(location).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException();
		}
	}

	/* XORs each character with a repeating five-value key. */
	private static String decode(String s) {
		// Position i uses key entry i % 5, so characters 0 and 5 share a key. Because XOR is its
		// own inverse, applying the method twice returns the input, and the result always has the
		// input's length.
		char[] c=s.toCharArray();
		int max = c.length;
		
		for (int i = 0; i < max; i++) {
			char k = c[i];
			
			c[i]=(char) (k ^ 
				(i % 5 == 0 ? 59 : i % 5 == 1 ? 65 : i % 5 == 2 ? 107 : i % 5 ==3 ? 45 : 90));
		}
		
		String ret = new String(c);
				
		return ret;
	}	
}
