/*
 * Wraps an ECharts chart in a Vaadin div whose drawing happens in the browser through the
 * window.AcevoCharts module. setOptions turns the options into a JSON string and keeps it. The
 * chart is drawn right away if the element is attached, or later by onAttach if it is not.
 * onDetach disposes the client chart, so a re-attach draws it again from the stored string.
 */
package de.fenlatix.ace.views.components;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.html.Div;

import java.io.UncheckedIOException;

@Tag("div")
@JsModule("./charts/acevo-echarts.ts")
@NpmPackage(value = "echarts", version = "5.6.0")
public class EChartsComponent extends Div {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The default "{}" means a chart attached before any setOptions call is drawn with empty
     * options.
     */
    private String optionsJson = "{}";

    public EChartsComponent(String height) {
        addClassName("results-grid-block");
        setWidthFull();
        setHeight(height);
        getStyle().set("min-height", height);
    }

    public void setOptions(JsonNode options) {
        try {
            optionsJson = JSON.writeValueAsString(options);
        } catch (JsonProcessingException ex) {
            // Turns Jackson's checked exception into an unchecked one, so callers of setOptions
            // need no throws clause.
            throw new UncheckedIOException(ex);
        }
        renderChart();
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        renderChart();
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // The window.AcevoCharts && guard turns the call into a no-op if the client module is not
        // loaded.
        getElement().executeJs("window.AcevoCharts && window.AcevoCharts.dispose(this)");
        super.onDetach(detachEvent);
    }

    private void renderChart() {
        // Only render once the element exists on the client; onAttach renders the pending options otherwise
        if (getElement().getNode().isAttached()) {
            getElement().executeJs("window.AcevoCharts && window.AcevoCharts.render(this, $0)", optionsJson);
        }
    }
}
