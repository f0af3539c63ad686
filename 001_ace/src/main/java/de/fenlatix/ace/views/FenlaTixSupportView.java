/*
 * Builds a static support page from localized texts: a hero block with banner, heading, intro and
 * two outbound links, then a story block of titled sections plus a bulleted vision card, then a
 * closing thanks line. The constructor fetches every text through the injected
 * LocalizationService, so the page shows whichever language is active when the view is created.
 * The two private helpers only assemble components from what the constructor hands them.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;

/**
 * Served under MainLayout, whose drawer lists this view as its last entry.
 */
@Route(value = "fenlatix", layout = MainLayout.class)
@PageTitle("ACEVO Server Support")
public class FenlaTixSupportView extends Div {

    /**
     * Both links open in a new tab with rel set to noopener noreferrer, so the opened page gets no
     * handle on this window and receives no referrer.
     */
    private static final String ACEVO_URL = "https://acevo-server.example/";
    private static final String DONATION_URL = "https://www.paypal.com/paypalme/exampledonor";

    public FenlaTixSupportView(LocalizationService i18n) {
        addClassName("fenlatix-support-root");

        Div hero = new Div();
        hero.addClassName("fenlatix-support-hero");

        // Uses the same banner image that MainLayout shows as its header logo.
        Image acevoBanner = new Image("themes/acevo/acevo_banner.png", "ACEvo Server Launcher");
        acevoBanner.addClassName("fenlatix-support-acevo-banner");

        Span kicker = new Span(i18n.text("support.kicker"));
        kicker.addClassName("fenlatix-support-kicker");

        H1 title = new H1(i18n.text("support.title"));

        Paragraph intro = new Paragraph(i18n.text("support.intro"));
        intro.addClassName("fenlatix-support-lead");

        Div actions = new Div();
        actions.addClassName("fenlatix-support-actions");

        // Marked primary so it stands out as the main action in the hero.
        Button donationButton = new Button(i18n.text("common.donate"), VaadinIcon.HEART.create());
        donationButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        donationButton.addClassName("fenlatix-support-donation-button");
        // Plays a short sound on click; playback errors are ignored
        donationButton.addClickListener(event -> donationButton.getElement().executeJs(
                """
                        new Audio('themes/acevo/quack_5.mp3').play().catch(() => {});
                        """
        ));

        // Wrapping the button in the anchor makes one click both open the link in a new tab and
        // fire the button's click listener above.
        Anchor donationLink = new Anchor(DONATION_URL, donationButton);
        donationLink.setTarget("_blank");
        donationLink.getElement().setAttribute("rel", "noopener noreferrer");

        Anchor projectLink = new Anchor(ACEVO_URL, i18n.text("support.projectLink"));
        projectLink.setTarget("_blank");
        projectLink.getElement().setAttribute("rel", "noopener noreferrer");
        projectLink.addClassName("fenlatix-support-project-link");

        // The donation link comes first, then the project link; the hero children below are added
        // in display order.
        actions.add(donationLink, projectLink);
        hero.add(acevoBanner, kicker, title, intro, actions);

        Div story = new Div();
        story.addClassName("fenlatix-support-story");
        // Blocks are appended in display order, so the vision card sits between the story section
        // and the development section.
        story.add(section(i18n.text("support.storyTitle"), i18n.text("support.storyText")));
        story.add(visionCard(i18n));
        story.add(section(i18n.text("support.developmentTitle"), i18n.text("support.developmentText")));
        story.add(section(i18n.text("support.helpTitle"), i18n.text("support.helpText")));

        Div thanks = new Div();
        thanks.addClassName("fenlatix-support-thanks");
        // The two thanks texts are separate spans, so each can be styled on its own.
        thanks.add(new Span(i18n.text("support.thanks")));
        thanks.add(new Span(i18n.text("support.track")));

        add(hero, story, thanks);
    }

    /**
     * Wraps one heading and one paragraph in a styled block; the caller passes already localized
     * texts.
     */
    private Div section(String title, String text) {
        Div section = new Div();
        section.addClassName("fenlatix-support-section");
        section.add(new H2(title), new Paragraph(text));
        return section;
    }

    /**
     * Builds a card with a heading and a fixed list of four localized points, shown in the order
     * written.
     */
    private Div visionCard(LocalizationService i18n) {
        Div card = new Div();
        card.addClassName("fenlatix-support-vision");

        H2 title = new H2(i18n.text("support.visionTitle"));

        UnorderedList list = new UnorderedList(
                new ListItem(i18n.text("support.visionMotivation")),
                new ListItem(i18n.text("support.visionLongTerm")),
                new ListItem(i18n.text("support.visionOperators")),
                new ListItem(i18n.text("support.visionScene"))
        );

        card.add(title, list);
        return card;
    }
}
