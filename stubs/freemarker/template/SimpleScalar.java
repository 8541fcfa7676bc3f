// Stand-in for FreeMarker 1.x freemarker.template.SimpleScalar (not served by any registry):
// a text value; a boolean true is a non-empty text, false the empty text (so <if> tests it).
package freemarker.template;

public class SimpleScalar implements TemplateModel {

    private String value;

    public SimpleScalar(String value) {
        this.value = value;
    }

    public SimpleScalar(boolean value) {
        this.value = value ? "true" : "";
    }

    public String getAsString() throws TemplateModelException {
        return value;
    }

    String text() {
        return value == null ? "" : value;
    }
}
