/*
 * Loads the login, error, index and logout templates in init and answers every GET with a redirect
 * to a path built from fixed segments joined by the platform file separator. The authentication
 * service, settings and transfer are fetched from the PostMasterBootstrap registry when the
 * instance is constructed. authenticate checks a user name and password against the registered
 * service. decode here uses a different key cycle from the one in LoggedInServlet.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.store.MailStore;

public class LoginServlet extends HttpServlet {

   private SimpleHash model = null;
   private Template index_ftl;
   private Template logout_ftl;
   private Template login_ftl;
   private Template error_ftl;
   /**
    * File.separator is a backslash on Windows and a slash elsewhere, so the redirect target built
    * in doGet differs by platform.
    */
   private String fileSeparator = File.separator;
   /**
    * This lookup runs when the container constructs the servlet, and a registered object of
    * another type makes the cast throw then.
    */
   private MailStore authService = (MailStore) PostMasterBootstrap.getRegistered(decode(""));

   PostmasterSettings userSession = (PostmasterSettings) PostMasterBootstrap.getRegistered(decode(""));
   /**
    * The transfer manager is asked for a transfer in the same initializer, so a null manager
    * throws at construction.
    */
   MailTransfer mailTransfer = (MailTransfer) ((TransferManager) PostMasterBootstrap.getRegistered(decode(""))).getTransfer(decode(""));

   /**
    * Init the LoginServlet
    */
   public void init(ServletConfig config) throws ServletException {
      super.init(config);

      // Get the paths to the templates
      String login_ftl_path = getServletContext().getRealPath(decode(""));
      // getRealPath gives null when the resource can't be mapped to a file, and the check below
      // then stops init with UnavailableException.
      String error_ftl_path = getServletContext().getRealPath(decode(""));
      String index_ftl_path = getServletContext().getRealPath(decode(""));
      String logout_ftl_path = getServletContext().getRealPath(decode(""));
      if (PMConf.debugEnabled) System.out.println(decode(""));


      if (login_ftl_path != null && error_ftl_path != null && index_ftl_path != null) {
         try {


            // Each template is parsed once here and reused for every request.
            login_ftl = new Template(login_ftl_path);
            error_ftl = new Template(error_ftl_path);
            index_ftl = new Template(index_ftl_path);
            logout_ftl = new Template(logout_ftl_path);


         } catch (IOException ex) {
            throw new UnavailableException(decode("") + login_ftl_path + decode("") + ex.toString());
         }


      } else {
         //Template Path is invalid
         throw new UnavailableException(decode(""));
      }
   }

   /**Process the HTTP Post request */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
   }

   /**Process the HTTP Get request */
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // encodeURL can add the session ID to the target when the client doesn't use cookies, before
      // sendRedirect sends it.
      response.sendRedirect(response.encodeURL(
            decode("")
            + fileSeparator + decode("")
            + fileSeparator + decode("")
            + fileSeparator + decode("")));


   }

   /**
    * Checks the credentials against the registered authentication service
    */
   private boolean authenticate(String username, String password) {
      // A null user name is rejected without touching the registry. Otherwise the service is
      // fetched anew on each call and its answer is returned.
      if (username == null) {
         return false;
      } else {
         return ((MailStore) PostMasterBootstrap.getRegistered(decode(""))).authenticate(username, password);
      }
   }

   // Reverses the XOR obfuscation applied to string literals.
   private static String decode(String encoded) {
      // The input is returned at once, because the do-while body would otherwise read index 0 of
      // an empty array.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
         int key;
         // Index 4 gives 4 % 5 = 4 and falls to the default key, and index 5 restarts the cycle.
         switch (index % 5) {
            case 0:
               key = 119;
               break;
            case 1:
               key = 88;
               break;
            case 2:
               key = 62;
               break;
            case 3:
               key = 99;
               break;
            default:
               key = 117;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
         index++;
      } while (index < length);
      return new String(chars);
   }
}
