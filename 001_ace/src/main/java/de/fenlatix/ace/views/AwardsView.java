/*
 * Renders a read-only catalogue of awards: a hero header, a legend of rarity tiers, and one
 * section card per award category containing one small card per award. The constructor builds the
 * three blocks in order, and that order is the order they appear on the page. The hero text comes
 * from localization keys. Every other string is a hard-coded German/English pair, resolved by
 * text() against the language current when the view is constructed. Nothing here checks whether a
 * driver has earned an award; the lists are descriptive data rebuilt for each new view instance.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;

import java.util.List;

/**
 * The route is "awards" inside MainLayout, and the browser title is the constant "Awards" in every
 * language because the annotation value is a literal.
 */
@PageTitle("Awards")
@Route(value = "awards", layout = MainLayout.class)
public class AwardsView extends Div {

    /**
     * Used in two ways: keyed lookups for the hero, and currentLanguage() for every text() pair.
     * It must be assigned before any builder method runs.
     */
    private final LocalizationService i18n;

    public AwardsView(LocalizationService i18n) {
        // This assignment has to come before the add(...) call below, because hero(),
        // raritySection() and categoryGrid() all read i18n during construction.
        this.i18n = i18n;
        // Reuses the driver-profile styling classes and adds "awards-root", so stylesheet rules
        // can target this page separately from the profile page.
        addClassNames("driver-profile-root", "awards-root");
        // Argument order fixes the vertical layout: header first, rarity legend second, categories
        // last. Every label is resolved once here, so a later language change only shows up in a
        // newly constructed view.
        add(hero(), raritySection(), categoryGrid());
    }

    /**
     * Builds the header from three localization keys (kicker, title, lead) rather than from text()
     * pairs. Its wording therefore follows whatever translations the LocalizationService holds for
     * those keys.
     */
    private Component hero() {
        Div hero = new Div();
        hero.addClassName("community-hero");
        Span kicker = new Span(i18n.text("awards.kicker"));
        kicker.addClassName("driver-hub-kicker");
        H2 title = new H2(i18n.text("awards.title"));
        Paragraph lead = new Paragraph(i18n.text("awards.lead"));
        lead.addClassName("driver-hub-lead");
        hero.add(kicker, title, lead);
        return hero;
    }

    private Component raritySection() {
        // Uses the same card shell as each category, so the rarity legend looks like one more
        // section. Title and lead are picked from their German/English pair here.
        Div card = sectionCard(
                text("Seltenheiten", "Rarities"),
                text("Seltenheit macht sichtbar, wie anspruchsvoll oder selten ein Award ist.",
                        "Rarity makes clear how demanding or rare an award is."));
        Div grid = new Div();
        grid.addClassName("community-profile-body");
        // Each row's fields go to simpleInfo(title, value, detail) as name, share, color. For the
        // Mythic row in English this gives the label "Animated red", the value "Mythic" and the
        // text "ca. 3 %".
        rarityRows().forEach(row -> grid.add(simpleInfo(row.name(), row.share(), row.color())));
        card.add(grid);
        return card;
    }

    /**
     * Wraps every category section in one container styled as tab content. Sections appear in the
     * order categories() returns them.
     */
    private Component categoryGrid() {
        Div wrapper = new Div();
        wrapper.addClassName("community-tab-content");
        categories().forEach(category -> wrapper.add(categorySection(category)));
        return wrapper;
    }

    /**
     * Takes a category whose title, lead and award texts are already resolved to one language. It
     * adds one awardCard per award in list order, so an empty awards list would give a card with
     * only heading and lead.
     */
    private Component categorySection(AwardCategory category) {
        // sectionCard returns the concrete Div so the award grid can be appended under the heading
        // and lead.
        Div card = sectionCard(category.title(), category.lead());
        Div grid = new Div();
        grid.addClassName("community-profile-body");
        category.awards().forEach(award -> grid.add(awardCard(award)));
        card.add(grid);
        return card;
    }

    /**
     * Shared shell for the rarity legend and every category: an H3 heading followed by a lead
     * paragraph. It returns Div rather than Component so callers can keep adding children after
     * the heading.
     */
    private Div sectionCard(String title, String lead) {
        Div card = new Div();
        card.addClassName("driver-profile-card");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        Paragraph text = new Paragraph(lead);
        text.addClassName("results-empty-text");
        card.add(heading, text);
        return card;
    }

    /**
     * Shows rarity as a small label, then the award title, then its condition. The rarity string
     * is stored unlocalized, so tier names such as "Epic", "Hidden" or "Seasonal" read the same in
     * both languages.
     */
    private Component awardCard(AwardDefinition award) {
        Div card = new Div();
        card.addClassName("results-info-card");
        Span rarity = new Span(award.rarity());
        rarity.addClassName("dashboard-info-label");
        Span title = new Span(award.title());
        title.addClassName("dashboard-info-value");
        Paragraph condition = new Paragraph(award.condition());
        condition.addClassName("results-empty-text");
        card.add(rarity, title, condition);
        return card;
    }

    /**
     * Display order differs from parameter order: detail becomes the top label, title the main
     * value, and value the paragraph underneath. It uses the same CSS classes as awardCard so
     * rarity rows and award cards look alike.
     */
    private Component simpleInfo(String title, String value, String detail) {
        Div card = new Div();
        card.addClassName("results-info-card");
        Span label = new Span(detail);
        label.addClassName("dashboard-info-label");
        Span name = new Span(title);
        name.addClassName("dashboard-info-value");
        Paragraph text = new Paragraph(value);
        text.addClassName("results-empty-text");
        card.add(label, name, text);
        return card;
    }

    /**
     * Six tiers from most to least common. The shares are display text only and are never parsed.
     * The literal percentages add up to 40+25+15+10+7+3 = 100. The tier names match the rarity
     * strings passed to award(), but no code links the two. "Hidden" and "Seasonal" have no row
     * here.
     */
    private List<RarityRow> rarityRows() {
        return List.of(
                rarity("Common", "Grau", "Grey", "ca. 40 %"),
                rarity("Uncommon", "Gruen", "Green", "ca. 25 %"),
                rarity("Rare", "Blau", "Blue", "ca. 15 %"),
                rarity("Epic", "Lila", "Purple", "ca. 10 %"),
                rarity("Legendary", "Gold", "Gold", "ca. 7 %"),
                rarity("Mythic", "Rot animiert", "Animated red", "ca. 3 %")
        );
    }

    /**
     * Fourteen categories, built in the order they are shown. Each normal category holds ten
     * awards. The hidden and seasonal categories hold ten placeholders each, and the dynamic
     * titles category holds six. Titles need not be unique: "Ice Cold" appears under Consistency
     * (Epic) and under Dynamic Titles (Rare) with different conditions. Both are rendered, because
     * nothing here keys on the title.
     */
    private List<AwardCategory> categories() {
        // All nested category(), award(), hidden() and seasonal() calls run right away, so every
        // text() choice is made once per call of this method. The resulting List.of lists cannot
        // be modified.
        return List.of(
                category("Rookie & Fortschritt", "Rookie & Progression", "Fortschritt vom ersten Profil bis zur Langzeitkarriere.", "Progress from first profile to long-term career.", List.of(
                        award("Common", "Rookie Profile", "Rookie Profile", "Noch keine importierten Runden.", "No imported laps yet."),
                        award("Common", "First Lap", "First Lap", "Erste gueltige Runde importiert.", "First valid lap imported."),
                        award("Common", "First Session", "First Session", "Erste abgeschlossene Session importiert.", "First completed session imported."),
                        award("Uncommon", "Weekend Driver", "Weekend Driver", "10 abgeschlossene Sessions.", "10 completed sessions."),
                        award("Rare", "Regular Driver", "Regular Driver", "50 abgeschlossene Sessions.", "50 completed sessions."),
                        award("Epic", "Veteran", "Veteran", "250 abgeschlossene Sessions.", "250 completed sessions."),
                        award("Legendary", "Legend", "Legend", "1000 abgeschlossene Sessions.", "1000 completed sessions."),
                        award("Uncommon", "100 Club", "100 Club", "100 gueltige Runden.", "100 valid laps."),
                        award("Rare", "1000 Club", "1000 Club", "1000 gueltige Runden.", "1000 valid laps."),
                        award("Mythic", "Marathon Driver", "Marathon Driver", "10000 Runden insgesamt.", "10000 total laps."))),
                category("Tempo", "Pace", "Auszeichnungen fuer Tempo, Bestzeiten und Hotlap-Leistung.", "Awards for speed, best laps and hotlap performance.", List.of(
                        award("Rare", "Qualifying Spezialist", "Qualifying Specialist", "Pace Rating ueber 85.", "Pace rating above 85."),
                        award("Rare", "Pole Hunter", "Pole Hunter", "10 Pole Positions.", "10 pole positions."),
                        award("Epic", "Alien", "Alien", "Pace Rating ueber 95.", "Pace rating above 95."),
                        award("Legendary", "World Class", "World Class", "Pace Rating ueber 98.", "Pace rating above 98."),
                        award("Epic", "Hotlap Monster", "Hotlap Monster", "20 Track Records.", "20 track records."),
                        award("Epic", "Lightning Lap", "Lightning Lap", "50 schnellste Runden.", "50 fastest laps."),
                        award("Legendary", "Perfect Sector", "Perfect Sector", "Alle Sektorrekorde einer Strecke.", "All sector records on one track."),
                        award("Rare", "Flying Lap", "Flying Lap", "Runde ueber 99 Prozent der theoretischen Bestzeit.", "Lap above 99 percent of theoretical best."),
                        award("Legendary", "Pace King", "Pace King", "Schnellster Fahrer auf 10 Strecken.", "Fastest driver on 10 tracks."),
                        award("Epic", "Time Attack Hero", "Time Attack Hero", "100 Top-10-Platzierungen.", "100 top-10 placements."))),
                category("Konstanz", "Consistency", "Konstanz, Rhythmus und Fehlervermeidung ueber viele Runden.", "Consistency, rhythm and error avoidance over many laps.", List.of(
                        award("Rare", "Konstanter Fahrer", "Consistent Driver", "Mindestens 25 Runden und ueber 90 Prozent gueltige Runden.", "At least 25 laps and above 90 percent valid laps."),
                        award("Epic", "Machine", "Machine", "Standardabweichung unter 0,3 Sekunden.", "Standard deviation below 0.3 seconds."),
                        award("Rare", "Metronome", "Metronome", "20 Runden innerhalb von 0,5 Sekunden.", "20 laps within 0.5 seconds."),
                        award("Epic", "Precision Master", "Precision Master", "50 Runden innerhalb von 0,3 Sekunden.", "50 laps within 0.3 seconds."),
                        award("Legendary", "Iron Rhythm", "Iron Rhythm", "100 Runden ohne grosse Schwankung.", "100 laps without major variation."),
                        award("Legendary", "Endless Focus", "Endless Focus", "1 Stunde ohne Fehler.", "1 hour without mistakes."),
                        award("Mythic", "Lap Machine", "Lap Machine", "200 gueltige Runden in Folge.", "200 valid laps in a row."),
                        award("Legendary", "Clockwork", "Clockwork", "Durchschnittliche Abweichung unter 0,2 Prozent.", "Average deviation below 0.2 percent."),
                        award("Epic", "Smooth Operator", "Smooth Operator", "Kein Dreher in 20 Sessions.", "No spin in 20 sessions."),
                        award("Epic", "Ice Cold", "Ice Cold", "5 Rennen ohne Fahrfehler.", "5 races without driving mistakes."))),
                category("Sicherheit", "Safety", "Sauberes Racing, wenige Incidents und respektvolles Verhalten.", "Clean racing, low incidents and respectful driving.", List.of(
                        award("Common", "Fair Racer", "Fair Racer", "Standard-Auszeichnung, sobald Fahrdaten vorhanden sind.", "Default award once driving data exists."),
                        award("Rare", "Gentleman Driver", "Gentleman Driver", "Keine Kollisionen in 20 Sessions.", "No collisions in 20 sessions."),
                        award("Epic", "Clean Hands", "Clean Hands", "500 gueltige Runden ohne Kontakt.", "500 valid laps without contact."),
                        award("Rare", "Zero Contact", "Zero Contact", "Ein Rennen ohne Beruehrung.", "One race without contact."),
                        award("Uncommon", "Safe Distance", "Safe Distance", "Keine Auffahrunfaelle.", "No rear-end collisions."),
                        award("Epic", "Respectful Racer", "Respectful Racer", "Safety ueber 95.", "Safety above 95."),
                        award("Rare", "Incident Free", "Incident Free", "100 Runden ohne Incident.", "100 laps without incident."),
                        award("Legendary", "Guardian", "Guardian", "Sehr niedrige Incident Rate.", "Very low incident rate."),
                        award("Epic", "Clean Weekend", "Clean Weekend", "Komplettes Event fehlerfrei.", "Complete event without mistakes."),
                        award("Mythic", "Safety Legend", "Safety Legend", "100 Rennen ohne DNF durch Unfall.", "100 races without accident DNF."))),
                category("Rennen", "Racing", "Rennen, Siege, Comebacks und dominante Wochenenden.", "Races, wins, comebacks and dominant weekends.", List.of(
                        award("Uncommon", "Race Winner", "Race Winner", "Erstes gewonnenes Rennen.", "First race win."),
                        award("Rare", "Triple Winner", "Triple Winner", "3 Siege.", "3 wins."),
                        award("Epic", "Champion", "Champion", "25 Siege.", "25 wins."),
                        award("Legendary", "Dominator", "Dominator", "50 Siege.", "50 wins."),
                        award("Legendary", "Grand Slam", "Grand Slam", "Pole, Sieg und schnellste Runde.", "Pole, win and fastest lap."),
                        award("Epic", "Comeback Kid", "Comeback Kid", "Sieg nach Startplatz schlechter als P10.", "Win after starting below P10."),
                        award("Mythic", "Last to First", "Last to First", "Sieg vom letzten Startplatz.", "Win from last starting position."),
                        award("Epic", "Underdog", "Underdog", "Sieg mit schwaecherem PI.", "Win with weaker PI."),
                        award("Rare", "Sprint King", "Sprint King", "Viele Sprintsiege.", "Many sprint wins."),
                        award("Legendary", "Endurance Hero", "Endurance Hero", "Viele Langstreckensiege.", "Many endurance wins."))),
                category("Ausdauer", "Endurance", "Fahrzeit, Ausdauer, Wetter und lange Stints.", "Driving time, stamina, weather and long stints.", List.of(
                        award("Uncommon", "Iron Man", "Iron Man", "2 Stunden Rennzeit.", "2 hours race time."),
                        award("Rare", "Iron Will", "Iron Will", "10 Stunden Fahrzeit.", "10 hours driving time."),
                        award("Epic", "Endurance Master", "Endurance Master", "100 Stunden Fahrzeit.", "100 hours driving time."),
                        award("Rare", "Night Owl", "Night Owl", "Viele Nachtstunden.", "Many night hours."),
                        award("Rare", "Rain Master", "Rain Master", "Viele Regenrennen.", "Many rain races."),
                        award("Uncommon", "Survivor", "Survivor", "Rennen trotz Schaeden beendet.", "Finished a race despite damage."),
                        award("Epic", "Never Give Up", "Never Give Up", "Nach Boxenstopp aufs Podium.", "Podium after pit stop."),
                        award("Rare", "Fuel Saver", "Fuel Saver", "Wenige Boxenstopps bei langer Distanz.", "Few pit stops on long distance."),
                        award("Legendary", "Long Runner", "Long Runner", "500 km am Stueck.", "500 km in one stint."),
                        award("Mythic", "Endurance Legend", "Endurance Legend", "500 Stunden Gesamtfahrzeit.", "500 hours total driving time."))),
                category("Strecken", "Tracks", "Streckenvielfalt, Lieblingsstrecken und Spezialistenrollen.", "Track variety, home tracks and specialist roles.", List.of(
                        award("Uncommon", "Track Explorer", "Track Explorer", "5 verschiedene Strecken.", "5 different tracks."),
                        award("Rare", "World Traveler", "World Traveler", "15 verschiedene Strecken.", "15 different tracks."),
                        award("Legendary", "Everywhere", "Everywhere", "Alle Strecken gefahren.", "Driven every track."),
                        award("Epic", "Nordschleife Master", "Nordschleife Master", "100 gueltige Nordschleifenrunden.", "100 valid Nordschleife laps."),
                        award("Rare", "Spa Specialist", "Spa Specialist", "100 Spa-Runden.", "100 Spa laps."),
                        award("Rare", "Monza Hero", "Monza Hero", "100 Monza-Runden.", "100 Monza laps."),
                        award("Legendary", "Home Track", "Home Track", "1000 Runden auf der Lieblingsstrecke.", "1000 laps on favorite track."),
                        award("Epic", "Layout Hunter", "Layout Hunter", "Alle Layouts gefahren.", "Driven every layout."),
                        award("Rare", "Sunset Racer", "Sunset Racer", "Abendrennen auf 10 Strecken.", "Evening races on 10 tracks."),
                        award("Rare", "Weather Explorer", "Weather Explorer", "Alle Wetter gefahren.", "Driven all weather types."))),
                category("Fahrzeuge", "Cars", "Fahrzeugvielfalt, Markenbindung und Klassenkompetenz.", "Car variety, brand loyalty and class competence.", List.of(
                        award("Uncommon", "Car Collector", "Car Collector", "10 Fahrzeuge gefahren.", "Driven 10 cars."),
                        award("Rare", "Brand Loyal", "Brand Loyal", "500 Runden mit einer Marke.", "500 laps with one brand."),
                        award("Uncommon", "GT Specialist", "GT Specialist", "Viele Runden in GT-Fahrzeugen.", "Many laps in GT cars."),
                        award("Uncommon", "Touring Expert", "Touring Expert", "Viele Runden in Touring Cars.", "Many laps in touring cars."),
                        award("Rare", "Hypercar Hero", "Hypercar Hero", "Viele Runden in Hypercars.", "Many laps in hypercars."),
                        award("Rare", "Open Wheel Talent", "Open Wheel Talent", "Viele Runden in Formelwagen.", "Many laps in open wheel cars."),
                        award("Epic", "One Car Wonder", "One Car Wonder", "1000 Runden mit einem Auto.", "1000 laps with one car."),
                        award("Legendary", "Garage Full", "Garage Full", "Alle Fahrzeuge gefahren.", "Driven every car."),
                        award("Epic", "Manufacturer Master", "Manufacturer Master", "Alle Modelle einer Marke gefahren.", "Driven all models of one brand."),
                        award("Rare", "Versatile Driver", "Versatile Driver", "Viele Fahrzeugklassen gefahren.", "Driven many car classes."))),
                category("Community", "Community", "Profil, Uploads, Votings und Community-Beitrag.", "Profile, uploads, votings and community contribution.", List.of(
                        award("Common", "Social Driver", "Social Driver", "Profil vollstaendig gepflegt.", "Profile completed."),
                        award("Common", "Setup Creator", "Setup Creator", "Erstes Setup hochgeladen.", "First setup uploaded."),
                        award("Rare", "Setup Engineer", "Setup Engineer", "25 Setups hochgeladen.", "25 setups uploaded."),
                        award("Rare", "Community Helper", "Community Helper", "Viele Likes auf Inhalte.", "Many likes on content."),
                        award("Uncommon", "Popular Driver", "Popular Driver", "Viele Profilaufrufe.", "Many profile views."),
                        award("Common", "Event Creator", "Event Creator", "Erstes Community Event erstellt.", "First community event created."),
                        award("Rare", "Event Master", "Event Master", "25 Events erstellt.", "25 events created."),
                        award("Rare", "Voting Hero", "Voting Hero", "100 Votes abgegeben.", "100 votes submitted."),
                        award("Epic", "Mentor", "Mentor", "Viele hilfreiche Beitraege.", "Many helpful posts."),
                        award("Legendary", "Community Legend", "Community Legend", "Sehr hohe Community Reputation.", "Very high community reputation."))),
                category("Meta-Awards", "Achievements", "Meta-Auszeichnungen fuer Nutzung, Feedback und Sammlung.", "Meta awards for usage, feedback and collecting.", List.of(
                        award("Rare", "Early Adopter", "Early Adopter", "Beta-Spieler.", "Beta player."),
                        award("Legendary", "Founder", "Founder", "Unter den ersten 100 Nutzern.", "Among the first 100 users."),
                        award("Epic", "Supporter", "Supporter", "Projekt unterstuetzt.", "Supported the project."),
                        award("Rare", "Beta Tester", "Beta Tester", "Beta genutzt.", "Used the beta."),
                        award("Rare", "Bug Hunter", "Bug Hunter", "Fehler gemeldet.", "Reported bugs."),
                        award("Uncommon", "Feedback Hero", "Feedback Hero", "Viele Vorschlaege eingereicht.", "Submitted many suggestions."),
                        award("Rare", "Collector", "Collector", "25 Awards freigeschaltet.", "25 awards unlocked."),
                        award("Epic", "Elite Collector", "Elite Collector", "50 Awards freigeschaltet.", "50 awards unlocked."),
                        award("Legendary", "Completionist", "Completionist", "100 Awards freigeschaltet.", "100 awards unlocked."),
                        award("Mythic", "ACEvo Legend", "ACEvo Legend", "Alle Awards freigeschaltet.", "All awards unlocked."))),
                category("Fun Awards", "Fun Awards", "Humorvolle Auszeichnungen fuer seltene oder chaotische Momente.", "Fun awards for rare or chaotic moments.", List.of(
                        award("Common", "Spin Master", "Spin Master", "100 Dreher.", "100 spins."),
                        award("Common", "Grass Expert", "Grass Expert", "100 Offtracks.", "100 off-tracks."),
                        award("Common", "Gravel Lover", "Gravel Lover", "Oft durchs Kiesbett.", "Often through gravel."),
                        award("Uncommon", "Wall Magnet", "Wall Magnet", "Viele Mauerkontakte.", "Many wall contacts."),
                        award("Rare", "Lucky Escape", "Lucky Escape", "Fast Crash vermieden.", "Almost crashed but escaped."),
                        award("Common", "Pit Tourist", "Pit Tourist", "Viele Boxenstopps.", "Many pit stops."),
                        award("Uncommon", "Coffee Break", "Coffee Break", "Sehr lange Boxenzeit.", "Very long pit time."),
                        award("Rare", "Reverse Gear", "Reverse Gear", "Rueckwaerts gefahren.", "Drove in reverse."),
                        award("Rare", "Wrong Way", "Wrong Way", "Falsche Fahrtrichtung erkannt.", "Wrong direction detected."),
                        award("Mythic", "Meme Driver", "Meme Driver", "Extrem seltenes Ereignis.", "Extremely rare event."))),
                category("Geheime Awards", "Hidden Awards", "Diese Awards werden im Fahrerprofil erst angezeigt, wenn sie freigeschaltet sind.", "These awards appear in the driver profile only after unlock.", List.of(
                        hidden("Lucky Number 7"), hidden("Devil's Lap"), hidden("Rain Beast"), hidden("Snow"),
                        hidden("Midnight Racer"), hidden("Sunrise Driver"), hidden("Full Send"),
                        hidden("Almost Perfect"), hidden("Ghost Hunter"), hidden("Secret Master"))),
                category("Saisonale Awards", "Seasonal Awards", "Zeitlich begrenzte Awards fuer Events und Community-Wettbewerbe.", "Time-limited awards for events and community competitions.", List.of(
                        seasonal("Christmas Racer"), seasonal("Halloween Driver"), seasonal("Easter Challenge"),
                        seasonal("Summer Champion"), seasonal("Winter Warrior"), seasonal("Anniversary Driver"),
                        seasonal("New Year Sprint"), seasonal("Community Cup Winner"), seasonal("Monthly Champion"),
                        seasonal("Weekly Hero"))),
                category("Dynamische Titel", "Dynamic Titles", "Dynamische Awards koennen automatisch zwischen Fahrern wechseln.", "Dynamic awards can automatically move between drivers.", List.of(
                        award("Epic", "On Fire", "On Fire", "10 Sessions hintereinander verbessert.", "Improved in 10 sessions in a row."),
                        award("Rare", "Ice Cold", "Ice Cold", "20 Sessions ohne Verbesserung.", "20 sessions without improvement."),
                        award("Epic", "Fastest This Week", "Fastest This Week", "Schnellster Fahrer der Woche.", "Fastest driver of the week."),
                        award("Legendary", "King of Nuerburgring", "King of Nuerburgring", "Aktueller Rekordhalter der Nordschleife.", "Current Nordschleife record holder."),
                        award("Legendary", "Community Champion", "Community Champion", "Meiste Community-Punkte im aktuellen Monat.", "Most community points this month."),
                        award("Rare", "Rising Star", "Rising Star", "Groesste Verbesserung der letzten 30 Tage.", "Biggest improvement in the last 30 days."))));
    }

    /**
     * Resolves title and lead to the current language and passes the award list through unchanged.
     * Each award inside it has already been resolved by its own award() call.
     */
    private AwardCategory category(String titleDe, String titleEn, String leadDe, String leadEn, List<AwardDefinition> awards) {
        // Both text() calls read the same current language, so a category's heading and lead
        // always come out in one language.
        return new AwardCategory(text(titleDe, titleEn), text(leadDe, leadEn), awards);
    }

    /**
     * Keeps rarity as given and resolves only title and condition. Example: award("Rare",
     * "Konstanter Fahrer", "Consistent Driver", ...) gives title "Konstanter Fahrer" when the
     * language is "de" and "Consistent Driver" otherwise.
     */
    private AwardDefinition award(String rarity, String titleDe, String titleEn, String conditionDe, String conditionEn) {
        return new AwardDefinition(rarity, text(titleDe, titleEn), text(conditionDe, conditionEn));
    }

    /**
     * Builds a placeholder entry with rarity "Hidden", the same title in both languages and a
     * generic condition text. The real unlock rule never appears on this page.
     */
    private AwardDefinition hidden(String title) {
        return award("Hidden", title, title,
                "Geheimer Award; Bedingung wird erst nach Freischaltung sichtbar.",
                "Secret award; condition becomes visible after unlock.");
    }

    /**
     * Builds a seasonal entry with rarity "Seasonal", the title used as given in both languages
     * and a shared generic condition. Every seasonal card therefore differs only in its title.
     */
    private AwardDefinition seasonal(String title) {
        return award("Seasonal", title, title,
                "Saisonaler Award fuer ein passendes Community-Event.",
                "Seasonal award for a matching community event.");
    }

    /**
     * Arguments arrive as (name, colorDe, colorEn, share) but are stored in record order (name,
     * share, color). Only the color is translated; the name and the share text stay as given.
     */
    private RarityRow rarity(String name, String colorDe, String colorEn, String share) {
        return new RarityRow(name, share, text(colorDe, colorEn));
    }

    /**
     * Picks German only when currentLanguage() returns exactly "de". Any other value, including
     * "de-DE", "en" or null, gives the English string. Because equals is called on the literal, a
     * null language does not throw.
     */
    private String text(String de, String en) {
        return "de".equals(i18n.currentLanguage()) ? de : en;
    }

    /**
     * Holds a category whose title and lead are already resolved to one language, plus its awards
     * in display order.
     */
    private record AwardCategory(String title, String lead, List<AwardDefinition> awards) {
    }

    /**
     * Holds one catalogue entry: an unlocalized rarity tier name plus a title and condition
     * already resolved to the current language.
     */
    private record AwardDefinition(String rarity, String title, String condition) {
    }

    /**
     * Holds one row of the rarity legend. share is free display text such as "ca. 15 %", and color
     * is already resolved to the current language.
     */
    private record RarityRow(String name, String share, String color) {
    }
}
