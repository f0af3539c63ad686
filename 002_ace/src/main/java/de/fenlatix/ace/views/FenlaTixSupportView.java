/*
 * Builds a static support page made of three links: a banner image, a logo image and a donation
 * button. Each link opens in a new browser tab with rel set to noopener noreferrer, and the images
 * load from the theme folder. The only server-side behaviour is the button's click listener, which
 * plays a sound in the browser.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;

@Route(value = "fenlatix", layout = MainLayout.class)
@PageTitle("Nordlicht")
public class FenlaTixSupportView extends Div {

    /**
     * Targets of the banner, logo and donation anchors, in that order.
     */
    private static final String ACEVO_URL = "https://server-launcher.example/";
    private static final String FENLATIX_URL = "https://nordlicht.example";
    private static final String DONATION_URL = "https://www.paypal.com/paypalme/nordlicht-example";

    public FenlaTixSupportView(LocalizationService i18n) {
        addClassName("fenlatix-support-root");

        Image acevoBanner = new Image("themes/acevo/acevo_banner.png", "ACEvo Server Launcher");
        acevoBanner.addClassName("fenlatix-support-acevo-banner");
        Anchor acevoLink = new Anchor(ACEVO_URL, acevoBanner);
        acevoLink.setTarget("_blank");
        // Opening in a new tab with noopener noreferrer keeps the opened page from reaching this
        // window through window.opener.
        acevoLink.getElement().setAttribute("rel", "noopener noreferrer");
        acevoLink.addClassName("fenlatix-support-acevo-link");

        Image logo = new Image("themes/acevo/fenlatix_logo.png", "Nordlicht Logo");
        logo.addClassName("fenlatix-support-logo");

        Anchor logoLink = new Anchor(FENLATIX_URL, logo);
        logoLink.setTarget("_blank");
        logoLink.getElement().setAttribute("rel", "noopener noreferrer");
        logoLink.addClassName("fenlatix-support-logo-link");

        Button donationButton = new Button(i18n.text("common.donate"), VaadinIcon.HEART.create());
        donationButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        donationButton.addClassName("fenlatix-support-donation-button");
        // The button sits inside the anchor, so one click both lets the browser follow the link
        // and plays the sound. The catch swallows the rejection that play() returns when the
        // browser refuses playback.
        donationButton.addClickListener(event ->
                donationButton.getElement().executeJs(
                        "new Audio('themes/acevo/quack_5.mp3').play().catch(() => {});\n"));

        Anchor donationLink = new Anchor(DONATION_URL, donationButton);
        donationLink.setTarget("_blank");
        donationLink.getElement().setAttribute("rel", "noopener noreferrer");

        add(acevoLink, logoLink, donationLink);
    }
}
