/*
 * Base layout for views: a full-size column stacks a content area above a horizontal action bar,
 * and the content area takes all spare height so the bar sits at the bottom. Subclasses add
 * components through addContent and addButton, or take either layout through its getter for
 * further settings.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Gemeinsame Basis für AC EVO-Ansichten.
 * <p>
 * Eine Unterklasse füllt den Inhaltsbereich sowie, bei Bedarf, die individuelle
 * Aktionsleiste am unteren Rand.
 */
public abstract class AbstractActionView extends VerticalLayout {

    private final VerticalLayout contentLayout;
    private final HorizontalLayout buttonLayout;

    protected AbstractActionView() {
        // The outer column has no padding or spacing, so gaps come only from the two inner
        // layouts.
        setSizeFull();
        setPadding(false);
        setSpacing(false);

        contentLayout = new VerticalLayout();
        contentLayout.setWidthFull();
        contentLayout.setHeightFull();
        contentLayout.setPadding(false);
        contentLayout.setSpacing(true);
        contentLayout.addClassName("content-layout");

        buttonLayout = new HorizontalLayout();
        buttonLayout.setWidthFull();
        buttonLayout.setSpacing(true);
        buttonLayout.setPadding(false);
        // Buttons line up from the start edge and do not spread across the bar.
        buttonLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
        buttonLayout.addClassName("action-button-bar");

        add(contentLayout, buttonLayout);
        // Must run after add: the content area gets the flex growth and the bar keeps its natural
        // height.
        expand(contentLayout);
    }

    protected void addContent(final Component... components) {
        contentLayout.add(components);
    }

    protected void addButton(final Component... components) {
        buttonLayout.add(components);
    }

    protected VerticalLayout getContentLayout() {
        return contentLayout;
    }

    protected HorizontalLayout getButtonLayout() {
        return buttonLayout;
    }
}
