// Stand-in for FreeMarker 1.x freemarker.template.TemplateModel (not served by any registry):
// the common type of the values a template reads.
package freemarker.template;

public interface TemplateModel {
}
