/*
 * Builds a help button for analytics pages and the modal dialog it opens. button registers a click
 * listener that calls open. For most pages, open fills a generic layout from localization keys
 * built from a key prefix: an image, a logic section, a data section and a numbered grid of chart
 * sections. For the "help.ranking" prefix, open hands off to openRanking instead. That method
 * builds a hero banner, a column of anchor links and the matching section bodies from hard-coded
 * German or English RankingHelpSection arrays, chosen by the current language. Ranking layout is
 * set through inline styles via style, which takes name/value pairs, and each click builds a new
 * dialog without keeping any state between calls.
 */
package de.fenlatix.ace.views.components;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

import de.fenlatix.ace.i18n.LocalizationService;

/**
 * Shared help dialog for the analytics pages.
 */
public final class AnalyticsHelpDialog {
	/**
	 * The constructor is private because every member is static, so no instance is needed.
	 */
	private AnalyticsHelpDialog() {
	}

	/**
	 * Creates a compact help button for an analytics page.
	 */
	public static Button button(LocalizationService i18n, String keyPrefix, String imageUrl, int chartCount) {
		Button button = new Button(i18n.text("common.help"), VaadinIcon.QUESTION_CIRCLE_O.create());
		button.addClassName("analytics-help-button");
		// The listener keeps all four arguments, so every click rebuilds a dialog from the values
		// given when the button was created. No dialog is cached or reused.
		button.addClickListener(event -> open(i18n, keyPrefix, imageUrl, chartCount));
		return button;
	}

	private static void open(LocalizationService i18n, String keyPrefix, String imageUrl, int chartCount) {
		// Only this exact prefix takes the ranking path, and that path ignores imageUrl and
		// chartCount completely. Any other prefix, even an unknown one, goes through the generic
		// key-based layout below.
		if ("help.ranking".equals(keyPrefix)) {
			openRanking(i18n);
			return;
		}

		Dialog dialog = new Dialog();
		dialog.addClassName("analytics-help-dialog");
		// Every lookup adds a fixed suffix to the prefix. For example, prefix "help.laps" reads
		// "help.laps.title", "help.laps.imageAlt", "help.laps.logicTitle" and so on.
		dialog.setHeaderTitle(i18n.text(keyPrefix + ".title"));
		dialog.setModal(true);
		dialog.setDraggable(true);
		dialog.setResizable(true);

		Div content = new Div();
		content.addClassName("analytics-help-content");

		Image image = new Image(imageUrl, i18n.text(keyPrefix + ".imageAlt"));
		image.addClassName("analytics-help-image");
		content.add(image);
		// Title and body are looked up separately. Because section splits the body on "|", one
		// localized value can hold several paragraphs.
		content.add(section(i18n.text(keyPrefix + ".logicTitle"), i18n.text(keyPrefix + ".logicBody")));
		content.add(section(i18n.text(keyPrefix + ".dataTitle"), i18n.text(keyPrefix + ".dataBody")));

		Div chartGrid = new Div();
		chartGrid.addClassName("analytics-help-chart-grid");
		// Chart keys are numbered from 1 up to and including chartCount. A count of 3 reads
		// chart1Title/chart1Body through chart3Title/chart3Body. A count of zero or less adds no
		// sections, but the empty grid div is still added.
		for (int index = 1; index <= chartCount; index++) {
			chartGrid.add(section(i18n.text(keyPrefix + ".chart" + index + "Title"), i18n.text(keyPrefix + ".chart" + index + "Body")));
		}
		content.add(chartGrid);

		// The close button borrows the dashboard button class so it looks like the other pages'
		// buttons. Its listener closes only the dialog created in this call.
		Button close = new Button(i18n.text("common.close"), event -> dialog.close());
		close.addClassName("dashboard-server-open-button");
		dialog.getFooter().add(close);
		dialog.add(content);
		// The dialog is opened only after header, content and footer are attached, so it first
		// renders complete.
		dialog.open();
	}

	private static void openRanking(LocalizationService i18n) {
		Dialog dialog = new Dialog();
		// The ranking dialog keeps the generic dialog class and adds its own, so shared dialog
		// styling still applies.
		dialog.addClassNames("analytics-help-dialog", "ranking-help-dialog");
		dialog.setHeaderTitle(i18n.text("help.ranking.title"));
		dialog.setModal(true);
		dialog.setDraggable(true);
		dialog.setResizable(true);

		Div content = new Div();
		content.addClassNames("analytics-help-content", "ranking-help-content");
		// These values are set as inline styles on the element rather than through the class names
		// added above.
		style(content,
				"display", "grid",
				"gap", "22px",
				"width", "100%");
		content.add(rankingHero(i18n));

		Div layout = new Div();
		layout.addClassName("ranking-help-layout");
		style(layout,
				"align-items", "start",
				"display", "flex",
				"flex-wrap", "wrap",
				"gap", "24px");

		Div nav = new Div();
		nav.addClassName("ranking-help-nav");
		// The nav column keeps a fixed 210px basis (no grow, no shrink) and is sticky at top 0.
		// This keeps the links in view while the sections beside it scroll, as far as the dialog's
		// scroll container allows.
		style(nav,
				"border-left", "3px solid var(--lumo-primary-color)",
				"display", "grid",
				"gap", "4px",
				"flex", "0 0 210px",
				"position", "sticky",
				"top", "0");
		// Each link's href is "#" plus the section id, for example "#pace". It jumps to the
		// element whose id rankingSection sets from the same record, so ids must stay unique and
		// match between the two loops.
		for (RankingHelpSection section : rankingSections(i18n)) {
			Anchor anchor = new Anchor("#" + section.id(), section.navTitle());
			anchor.addClassName("ranking-help-nav-link");
			style(anchor,
					"border-radius", "0 8px 8px 0",
					"color", "var(--text-muted)",
					"font-size", "14px",
					"font-weight", "800",
					"line-height", "1.2",
					"padding", "9px 10px",
					"text-decoration", "none");
			nav.add(anchor);
		}

		Div sections = new Div();
		sections.addClassName("ranking-help-sections");
		style(sections,
				"display", "grid",
				"flex", "1 1 620px",
				"gap", "18px",
				"min-width", "0");
		// rankingSections is called a second time and builds a new array. Both calls return the
		// same sections in the same order, so links and bodies line up one to one.
		for (RankingHelpSection section : rankingSections(i18n)) {
			sections.add(rankingSection(section));
		}

		layout.add(nav, sections);
		content.add(layout);

		Button close = new Button(i18n.text("common.close"), event -> dialog.close());
		close.addClassName("dashboard-server-open-button");
		dialog.getFooter().add(close);
		dialog.add(content);
		dialog.open();
	}

	private static Div rankingHero(LocalizationService i18n) {
		// English is picked only when currentLanguage equals "en" exactly. Every other value,
		// including null, gets German text.
		boolean en = "en".equals(i18n.currentLanguage());
		Div hero = new Div();
		hero.addClassName("ranking-help-hero");
		style(hero,
				"background", "linear-gradient(135deg, rgba(34, 197, 94, 0.12), rgba(14, 165, 233, 0.10))",
				"border", "1px solid rgba(148, 163, 184, 0.28)",
				"border-radius", "8px",
				"display", "flex",
				"flex-wrap", "wrap",
				"gap", "18px",
				"padding", "20px");

		Div text = new Div();
		text.addClassName("ranking-help-hero-copy");
		style(text,
				"display", "grid",
				"flex", "1 1 260px",
				"gap", "8px",
				"min-width", "0");
		// The hero texts are hard-coded literals chosen by the flag above, not looked up through
		// the localization service.
		H2 title = new H2(en ? "How does the ranking work?" : "Wie funktioniert das Ranking?");
		Paragraph body = new Paragraph(en
				? "The ranking rewards different play styles. No single metric alone determines your final position."
				: "Das Ranking belohnt unterschiedliche Fahrertypen. Kein einzelner Wert entscheidet allein ueber deine Platzierung.");
		style(title,
				"color", "var(--text-main)",
				"font-size", "24px",
				"line-height", "1.15",
				"margin", "0");
		style(body,
				"color", "var(--text-muted)",
				"line-height", "1.5",
				"margin", "0");
		text.add(title, body);

		Div pillars = new Div();
		pillars.addClassName("ranking-help-pillars");
		style(pillars,
				"display", "grid",
				"flex", "1 1 420px",
				"gap", "10px",
				"grid-template-columns", "repeat(auto-fit, minmax(min(100%, 190px), 1fr))",
				"min-width", "0");
		// The pillar titles are the same words in both languages; only the short description
		// changes.
		pillars.add(rankingPillar(VaadinIcon.TROPHY, en ? "Pace" : "Pace", en ? "For the fastest drivers." : "Fuer die schnellsten Fahrer."));
		pillars.add(rankingPillar(VaadinIcon.CAR, en ? "Activity" : "Activity", en ? "For regular drivers." : "Fuer regelmaessige Fahrer."));
		pillars.add(rankingPillar(VaadinIcon.SHIELD, en ? "Safety" : "Safety", en ? "For clean drivers." : "Fuer saubere Fahrer."));
		pillars.add(rankingPillar(VaadinIcon.STAR, en ? "Achievements" : "Achievements", en ? "For long-term goals." : "Fuer Langzeitziele."));

		hero.add(text, pillars);
		return hero;
	}

	private static Div rankingPillar(VaadinIcon iconType, String title, String text) {
		Div pillar = new Div();
		pillar.addClassName("ranking-help-pillar");
		style(pillar,
				"align-items", "start",
				"background", "rgba(15, 23, 42, 0.20)",
				"border", "1px solid rgba(148, 163, 184, 0.22)",
				"border-radius", "8px",
				"display", "grid",
				"gap", "4px 10px",
				"grid-template-columns", "28px minmax(0, 1fr)",
				"padding", "12px");
		Icon icon = iconType.create();
		icon.addClassName("ranking-help-pillar-icon");
		style(icon,
				"color", "var(--lumo-primary-color)",
				"grid-row", "span 2",
				"height", "22px",
				"width", "22px");

		Span titleSpan = new Span(title);
		titleSpan.addClassName("ranking-help-pillar-title");
		style(titleSpan,
				"color", "var(--text-main)",
				"font-weight", "800",
				"line-height", "1.2");

		Span textSpan = new Span(text);
		textSpan.addClassName("ranking-help-pillar-text");
		style(textSpan,
				"color", "var(--text-muted)",
				"font-size", "14px",
				"line-height", "1.35");

		pillar.add(icon, titleSpan, textSpan);
		return pillar;
	}

	private static Div rankingSection(RankingHelpSection model) {
		Div section = new Div();
		section.addClassName("ranking-help-section");
		// This id is the target of the nav anchors. scroll-margin-top leaves a 16px gap above the
		// section when a link scrolls to it.
		section.getElement().setAttribute("id", model.id());
		style(section,
				"border-bottom", "1px solid rgba(148, 163, 184, 0.18)",
				"display", "grid",
				"gap", "10px",
				"padding-bottom", "18px",
				"scroll-margin-top", "16px");

		H3 heading = new H3(model.title());
		heading.addClassName("analytics-help-heading");
		style(heading,
				"color", "var(--text-main)",
				"font-size", "1rem",
				"line-height", "1.25",
				"margin", "0");
		section.add(heading);

		for (String paragraphText : model.paragraphs()) {
			Paragraph paragraph = new Paragraph(paragraphText);
			paragraph.addClassName("analytics-help-copy");
			style(paragraph,
					"color", "var(--text-muted)",
					"line-height", "1.55",
					"margin", "0");
			section.add(paragraph);
		}

		// Sections with an empty items array get no list element at all, rather than an empty one.
		if (model.items().length > 0) {
			UnorderedList list = new UnorderedList();
			list.addClassName("ranking-help-list");
			style(list,
					"color", "var(--text-main)",
					"line-height", "1.45",
					"margin", "0",
					"padding-left", "20px");
			for (String item : model.items()) {
				list.add(new ListItem(item));
			}
			section.add(list);
		}

		// A blank example means no example box. The achievements, position and faq sections pass
		// "" and rely on this check.
		if (!model.example().isBlank()) {
			Div example = new Div();
			example.addClassName("ranking-help-example");
			style(example,
					"background", "var(--lumo-contrast-5pct)",
					"border", "1px solid var(--border)",
					"border-left", "4px solid var(--lumo-primary-color)",
					"border-radius", "8px",
					"color", "var(--text-main)",
					"display", "grid",
					"font-family", "ui-monospace, \"Cascadia Mono\", \"Segoe UI Mono\", Consolas, monospace",
					"font-size", "13px",
					"gap", "4px",
					"line-height", "1.45",
					"padding", "12px 14px");
			// The example is split on a literal "|" into one block line per piece. Unlike section,
			// pieces are not trimmed and blank pieces are not dropped. None of the examples shown
			// contain "|", so each renders as a single line.
			for (String line : model.example().split("\\|")) {
				Span span = new Span(line);
				style(span, "display", "block");
				example.add(span);
			}
			section.add(example);
		}

		return section;
	}

	/**
	 * The language check matches rankingHero, so the hero and the sections always use the same
	 * language for a given currentLanguage value.
	 */
	private static RankingHelpSection[] rankingSections(LocalizationService i18n) {
		if ("en".equals(i18n.currentLanguage())) {
			return rankingSectionsEn();
		}
		return rankingSectionsDe();
	}

	private static RankingHelpSection[] rankingSectionsDe() {
		// Each record holds id, nav label, heading, paragraphs, list items and an optional
		// example. The ids and nav labels are identical to the English array, so anchors and the
		// nav stay the same when the language changes. Only headings and body text are German.
		return new RankingHelpSection[] {
				new RankingHelpSection(
						"overview",
						"Overview",
						"Overview",
						new String[] {
								"Der Overall Score kombiniert Pace, Activity, Safety und Result zu einer Gesamtwertung.",
								"Gewichtung: Pace 30%, Activity 25%, Safety 25%, Result 20%. Jeder Teilscore wird bis 1000 Punkte normalisiert und mit seiner Daten-Sicherheit gewichtet.",
								"Je hoeher der Score, desto hoeher die Platzierung im Gesamtranking."
						},
						new String[] {"Aktivitaet", "Pace", "Sicherheit", "Erfolge aus Race- und Qualifying-Ergebnissen"},
						"Ein Fahrer mit vielen Kilometern, guten Zeiten und wenigen Kollisionen erreicht die stabilste Gesamtwertung."
				),
				new RankingHelpSection(
						"pace",
						"Pace",
						"Pace Score",
						new String[] {
								"Der Pace Score bewertet Geschwindigkeit. Er nutzt nur gueltige Rundenzeiten.",
								"Pro Session zaehlt die persoenliche Bestzeit zu 70% und der Durchschnitt der besten fuenf gueltigen Runden zu 30%. Pole Position und schnellste klassifizierte Rennrunde geben Bonuspunkte.",
								"Ein Fahrer mit wenigen Kilometern kann deshalb trotzdem einen hohen Pace Score erreichen."
						},
						new String[] {"persoenliche Bestzeiten", "Top-5-Durchschnitt", "gueltige Runden", "Pole Positions und schnellste Rennrunden"},
						"Zaehlt nicht fuer Pace: Fahrstunden, Anzahl Rennen, XP oder Level."
				),
				new RankingHelpSection(
						"activity",
						"Activity",
						"Activity Score",
						new String[] {
								"Der Activity Score bewertet regelmaessige Teilnahme.",
								"Er steigt durch Sessions, gueltige Runden, gueltige Kilometer und Race-Starts ohne DNS.",
								"Wer regelmaessig faehrt, steigt im Activity Ranking auf."
						},
						new String[] {"Kilometer", "Runden", "Sessions", "Race-Starts"},
						"Mehr gueltige Kilometer verbessern ausserdem die Daten-Sicherheit fuer Activity und Safety."
				),
				new RankingHelpSection(
						"safety",
						"Safety",
						"Safety Score",
						new String[] {
								"Der Safety Score bewertet sauberes Fahren.",
								"Kollisionen pro 100 km, Strafen pro 100 km und Disconnects senken den Wert. Gueltige Runden und sauber beendete Rennen verbessern ihn.",
								"Ziel: Nicht der schnellste Fahrer gewinnt, sondern der konstanteste und sauberste."
						},
						new String[] {"Kollisionen", "Strafen", "Disconnects", "gueltige Runden", "saubere Kilometer"},
						"Viele saubere Kilometer sind besser als eine einzelne schnelle Runde mit vielen Vorfaellen."
				),
				new RankingHelpSection(
						"xp-level",
						"XP & Level",
						"XP und Level",
						new String[] {
								"XP stellen den langfristigen Fortschritt eines Fahrers dar.",
								"Das Level wird aus XP abgeleitet und ist unabhaengig von der aktuellen Geschwindigkeit.",
								"Ein Fahrer mit Level 100 ist nicht automatisch schneller als ein Fahrer mit Level 20."
						},
						new String[] {"gefahrene Kilometer", "gueltige Runden", "Sessions", "Race-Starts", "klassifizierte Rennen", "Siege, Podien, Top 5, Poles, schnellste Runden und saubere Rennen"},
						"XP-Formel: KM x 8 + gueltige Runden x 4 + Sessions x 30 + Starts x 80 + klassifizierte Rennen x 120 + Siege x 300 + Podien x 150 + Top 5 x 75 + Poles x 80 + Fastest Laps x 80 + Clean Races x 50."
				),
				new RankingHelpSection(
						"achievements",
						"Achievements",
						"Achievements",
						new String[] {
								"Achievement Points und sichtbare Meilensteine belohnen besondere Leistungen und Langzeitziele.",
								"Sie erklaeren Fortschritt, auch wenn ein Fahrer nicht immer im Overall Ranking vorne steht."
						},
						new String[] {"erster Sieg", "1000 km", "100 Rennen", "Pole Position", "jede Strecke gefahren", "Server Surfer", "24h Fahrzeit"},
						""
				),
				new RankingHelpSection(
						"statistics",
						"Statistics",
						"Statistiken",
						new String[] {
								"Win Rate, Podium Rate und Pole Position Rate zeigen, wie oft ein Fahrer bestimmte Ergebnisse erreicht.",
								"Consistency bewertet, wie aehnlich die Rundenzeiten sind. Die optimale Runde kombiniert die jeweils besten Sektoren und zeigt theoretisches Potenzial.",
								"Lieblingsfahrzeug und Lieblingsstrecke entstehen aus der haeufigsten Nutzung. Most Improved zeigt die groesste Verbesserung auf einer Strecke."
						},
						new String[] {
								"Win Rate = Siege / Rennen x 100",
								"Podium Rate = Podien / Rennen x 100",
								"Pole Rate = Pole Positions / Qualify Sessions x 100",
								"Optimal Lap = beste Sektoren zusammengezahlt"
						},
						"Konstanz-Beispiel: 1:40.1, 1:40.2, 1:40.0, 1:40.3 ist deutlich besser als 1:39.0, 1:42.5, 1:41.3, 1:38.9."
				),
				new RankingHelpSection(
						"position",
						"Position",
						"Warum ist ein anderer Fahrer vor mir?",
						new String[] {
								"Ein hoeherer Platz bedeutet nicht zwangslaeufig, dass der Fahrer auf einer Runde schneller ist.",
								"Die Gesamtwertung kombiniert mehrere Spielstile. Ein Fahrer kann vorne liegen, weil er in einem anderen Bereich deutlich staerker ist."
						},
						new String[] {"mehr gueltige Kilometer", "saubereres Fahren", "mehr klassifizierte Rennen", "mehr Erfolge", "besserer Pace Score", "hoehere Daten-Sicherheit"},
						""
				),
				new RankingHelpSection(
						"faq",
						"FAQ",
						"Was zaehlt nicht?",
						new String[] {
								"Nur verwertbare Session-, Runden- und Ergebnisdaten koennen Punkte erzeugen.",
								"Fehlende, fehlerhafte oder ungueltige Daten werden nicht als Fortschritt gewertet. Ungueltige Runden koennen ausserdem die Safety-Bewertung verschlechtern."
						},
						new String[] {"Chat-Nachrichten", "Beobachter-Modus", "Menues", "AFK-Zeit ohne verwertbare Runden", "ungueltige Sessions", "fehlerhafte Daten"},
						""
				)
		};
	}

	/**
	 * English mirror of the German array: the same nine sections with the same ids in the same
	 * order. Adding or reordering a section here requires the same change in rankingSectionsDe so
	 * both languages render the same structure.
	 */
	private static RankingHelpSection[] rankingSectionsEn() {
		return new RankingHelpSection[] {
				new RankingHelpSection(
						"overview",
						"Overview",
						"Overview",
						new String[] {
								"The Overall Score combines Pace, Activity, Safety, and Result into one ranking score.",
								"Weights: Pace 30%, Activity 25%, Safety 25%, Result 20%. Each score is normalized up to 1000 points and weighted by data confidence.",
								"The higher the score, the higher the position in the overall ranking."
						},
						new String[] {"activity", "pace", "safety", "race and qualifying results"},
						"A driver with many kilometers, good lap times, and few incidents gets the strongest overall rating."
				),
				new RankingHelpSection(
						"pace",
						"Pace",
						"Pace Score",
						new String[] {
								"The Pace Score rates speed. It uses only valid lap times.",
								"Per session, personal best lap counts 70% and the average of the five best valid laps counts 30%. Pole position and fastest classified race lap add bonus points.",
								"A driver with few kilometers can still reach a high Pace Score."
						},
						new String[] {"personal best laps", "top-5 average", "valid laps", "poles and fastest race laps"},
						"Not counted for Pace: driving hours, number of races, XP, or level."
				),
				new RankingHelpSection(
						"activity",
						"Activity",
						"Activity Score",
						new String[] {
								"The Activity Score rates regular participation.",
								"It rises through sessions, valid laps, valid kilometers, and race starts without DNS.",
								"Drivers who race regularly move up in the Activity ranking."
						},
						new String[] {"kilometers", "laps", "sessions", "race starts"},
						"More valid kilometers also improve data confidence for Activity and Safety."
				),
				new RankingHelpSection(
						"safety",
						"Safety",
						"Safety Score",
						new String[] {
								"The Safety Score rates clean driving.",
								"Collisions per 100 km, penalties per 100 km, and disconnects reduce the score. Valid laps and clean classified races improve it.",
								"Goal: not only the fastest driver wins, but the most consistent and clean driver."
						},
						new String[] {"collisions", "penalties", "disconnects", "valid laps", "clean kilometers"},
						"Many clean kilometers are worth more than one fast lap with many incidents."
				),
				new RankingHelpSection(
						"xp-level",
						"XP & Level",
						"XP and Level",
						new String[] {
								"XP represents long-term driver progress.",
								"Level is derived from XP and is independent of current speed.",
								"A level 100 driver is not automatically faster than a level 20 driver."
						},
						new String[] {"driven kilometers", "valid laps", "sessions", "race starts", "classified races", "wins, podiums, top 5, poles, fastest laps, and clean races"},
						"XP formula: KM x 8 + valid laps x 4 + sessions x 30 + starts x 80 + classified races x 120 + wins x 300 + podiums x 150 + top 5 x 75 + poles x 80 + fastest laps x 80 + clean races x 50."
				),
				new RankingHelpSection(
						"achievements",
						"Achievements",
						"Achievements",
						new String[] {
								"Achievement points and visible milestones reward special results and long-term goals.",
								"They show progress even when a driver is not always at the top of the Overall ranking."
						},
						new String[] {"first win", "1000 km", "100 races", "pole position", "every track driven", "Server Surfer", "24h driving time"},
						""
				),
				new RankingHelpSection(
						"statistics",
						"Statistics",
						"Statistics",
						new String[] {
								"Win Rate, Podium Rate, and Pole Position Rate show how often a driver reaches specific results.",
								"Consistency rates how similar lap times are. Optimal lap combines the best sector times and shows theoretical potential.",
								"Favorite car and favorite track come from most-used data. Most Improved shows the biggest improvement on a track."
						},
						new String[] {
								"Win Rate = wins / races x 100",
								"Podium Rate = podiums / races x 100",
								"Pole Rate = poles / qualifying sessions x 100",
								"Optimal Lap = best sectors added together"
						},
						"Consistency example: 1:40.1, 1:40.2, 1:40.0, 1:40.3 is much stronger than 1:39.0, 1:42.5, 1:41.3, 1:38.9."
				),
				new RankingHelpSection(
						"position",
						"Position",
						"Why is another driver ahead of me?",
						new String[] {
								"A higher position does not necessarily mean that the driver is faster on one lap.",
								"The overall ranking combines several play styles. Another driver can be ahead because they are much stronger in a different area."
						},
						new String[] {"more valid kilometers", "cleaner driving", "more classified races", "more achievements", "better Pace Score", "higher data confidence"},
						""
				),
				new RankingHelpSection(
						"faq",
						"FAQ",
						"What does not count?",
						new String[] {
								"Only usable session, lap, and result data can create points.",
								"Missing, broken, or invalid data is not counted as progress. Invalid laps can also reduce the Safety rating."
						},
						new String[] {"chat messages", "spectator mode", "menus", "AFK time without usable laps", "invalid sessions", "broken data"},
						""
				)
		};
	}

	/**
	 * This is a varargs list of alternating CSS property names and values applied to the
	 * component's element, which is why every call site lists name, value, name, value.
	 */
	private static void style(com.vaadin.flow.component.Component component, String... properties) {
		// The loop steps two at a time and stops while a full pair remains. With five strings it
		// sets the pairs (0,1) and (2,3), and the lone name at index 4 is silently ignored.
		for (int index = 0; index + 1 < properties.length; index += 2) {
			component.getElement().getStyle().set(properties[index], properties[index + 1]);
		}
	}

	private static Div section(String title, String body) {
		Div section = new Div();
		section.addClassName("analytics-help-section");

		// The heading uses the same class as the ranking section headings, so generic and ranking
		// dialogs share one heading style.
		H3 heading = new H3(title);
		heading.addClassName("analytics-help-heading");
		section.add(heading);

		// split takes a regular expression, so the pipe is escaped to match a literal "|". Each
		// piece is trimmed and blank pieces are skipped, so "A | |B" yields exactly two
		// paragraphs, "A" and "B", and an empty body yields only the heading.
		for (String part : body.split("\\|")) {
			String text = part.trim();
			if (!text.isBlank()) {
				Paragraph paragraph = new Paragraph(text);
				paragraph.addClassName("analytics-help-copy");
				section.add(paragraph);
			}
		}
		return section;
	}

	/**
	 * The id is used both as the element id and as the nav anchor target. The example is checked
	 * with isBlank and split on "|", so it must not be null; "" means no example.
	 */
	private record RankingHelpSection(String id, String navTitle, String title, String[] paragraphs, String[] items, String example) {
	}
}
