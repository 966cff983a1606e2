/*
 * Serves captchas. With action=newcaptcha it returns a fresh digest as text wrapped for
 * cross-domain callers; otherwise it renders the captcha text for a digest as a PNG image. When
 * the digest is missing or unknown, a fixed error image is written instead; that image is read
 * from disk once and cached in a static field. The static helpers wrap the auth API captcha calls,
 * log any IAMException and return null or false, so callers cannot tell a failure from a rejected
 * answer.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.captcha.ToughEngine;
import com.octo.captcha.image.gimpy.GimpyFactory;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.MailUtil;

import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

import org.apache.struts2.ServletActionContext;

public class JCaptcha extends ZohoActionSupport {
    private static final long serialVersionUID = -3612369203596376943L;

    static final Logger LOGGER = Logger.getLogger(JCaptcha.class.getName());

    private static byte[] hiperrorImg = null;

    @Override
    public String execute() throws Exception {
        // Every caching layer is told not to store the response, so each request renders a fresh
        // image.
        response.setDateHeader("Expires", 0);
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");

        String action = request.getParameter("action");

        if (action != null && action.equals("newcaptcha")) {
            response.setContentType("text/plain;charset=UTF-8");

            request.setAttribute("access_control_header_check", "false");

            CrossDomainUtil.setAccessControlHeaders(request, response);

            // A preflight request ends once the access-control headers are set, with no body.
            if (CrossDomainUtil.isPreflightedRequest(request)) {
                return null;
            }

            // This may be null if generating the captcha failed; that null is passed on to
            // CrossDomainUtil.getResponse.
            String captchaDigest = JCaptcha.getCaptchaDigest();

            response.getWriter().print(CrossDomainUtil.getResponse(request, response, captchaDigest, true));
            return null;
        }

        response.setContentType("image/png");
        ServletOutputStream out = response.getOutputStream();

        String digest = request.getParameter("cdigest");

        // cdigest is preferred and digest is the fallback; if neither is valid, the error image is
        // written.
        if (!Util.isValid(digest)) {
            digest = request.getParameter("digest");
            if (!Util.isValid(digest)) {
                out.write(JCaptcha.getHIPErrorImg(ServletActionContext.getServletContext().getRealPath("/v2/components/images/hiperror.gif")));
                return null;
            }
        }

        // An empty or null captcha text for a known-looking digest also produces the error image
        // rather than an empty picture.
        String Captcha = JCaptcha.getCaptcha(digest);
        if (!Util.isValid(Captcha)) {
            out.write(JCaptcha.getHIPErrorImg(ServletActionContext.getServletContext().getRealPath("/v2/components/images/hiperror.gif")));
            return null;
        }

        // The engine is built from the request and its factory is cast to GimpyFactory, whose
        // word-to-image renderer turns the text into the PNG.
        GimpyFactory gimpyFactory = (GimpyFactory) new ToughEngine(request).getImageCaptchaFactory();
        ImageIO.write(gimpyFactory.getWordToImage().getImage(Captcha), "png", out);
        return null;
    }

    /**
     * Hashes the text joined with the current millisecond time, so the same text yields a
     * different SHA-512 hex digest on each call.
     */
    public static String getCaptchaDigest(String captchaText) {
        return CryptoUtil.sha512Hex(captchaText + ":" + System.currentTimeMillis());
    }

    public static String getCaptchaDigest() {
        try {
            return IAMProxy.getInstance().getAuthAPI().generateCAPTCHA();
        } catch (IAMException ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting the Captcha Text", ex);
        }
        return null;
    }

    public static String getCaptcha(String digest) {
        try {
            return com.adventnet.iam.internal.Util.AUTHAPI.getCaptcha(digest);
        } catch (IAMException ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting the Captcha Text", ex);
        }
        return null;
    }

    public static boolean deleteCaptcha(String digest) {

        try {
            return IAMProxy.getInstance().getAuthAPI().deleteCAPTCHA(digest);
        } catch (IAMException ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the captcha", ex);

        }
        return false;
    }

    public static boolean verifyCaptcha(String digest, String captchaText) {
        try {
            return IAMProxy.getInstance().getAuthAPI().verifyCAPTCHA(digest, captchaText);
        } catch (IAMException ex) {
            LOGGER.log(Level.SEVERE, "Exception while verifying the captcha", ex);
        }
        return false;
    }

    /**
     * Regenerates until no two neighbouring characters are equal, so "abbc" is rejected and "abcb"
     * kept; each rejection adds a recursive call.
     */
    public static String getCaptchaString() {
    	String captcha = MailUtil.Generator.Captcha.generate();
        for (int i = 1; i < captcha.length(); i++) {
            if (captcha.charAt(i) == captcha.charAt(i - 1)) {
                return getCaptchaString();
            }
        }
        LOGGER.fine("JCaptcha : "+captcha);
        return captcha;
    }

    /**
     * The path is used only on the first load; later calls return the cached bytes whatever path
     * is passed.
     */
    public static byte[] getHIPErrorImg(String path) throws ServletException {
        if (hiperrorImg == null) {
            initHIPImage(path);
        }

        return hiperrorImg;
    }

    /**
     * The file is opened before locking and the null check is repeated inside the lock, so only
     * the first thread assigns the field; any failure is rethrown as a ServletException, and close
     * errors are only logged.
     */
    private static void initHIPImage(String fileName) throws ServletException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);

            synchronized (JCaptcha.class) {
                if (hiperrorImg == null) {
                    // The buffer is sized from available() and filled with one read.
                    byte tempHip[] = new byte[fis.available()];
                    fis.read(tempHip);
                    hiperrorImg = tempHip;
                }
            }
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, null, e);
                }
            }
        }
    }

}
