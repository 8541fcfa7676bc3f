// Stand-in for FreeMarker 1.x freemarker.template.TemplateModelException (not served by any registry).
package freemarker.template;

public class TemplateModelException extends Exception {
}
