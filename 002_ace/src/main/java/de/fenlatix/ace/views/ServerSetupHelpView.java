/*
 * Builds an admin-only help page by loading a bundled Markdown resource chosen by the current
 * language and turning a small subset of Markdown into Vaadin components. The constructor reads
 * the text through readHelpMarkdown, which returns a generated Markdown message instead when the
 * resource is missing or unreadable, and passes it to renderMarkdown. That method walks the lines
 * once, keeping pending paragraph lines, the open bullet list and any open code block as local
 * state, while flushParagraph turns gathered lines into one paragraph.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.security.AdminProtectedView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Route(value = "server-setup-help", layout = MainLayout.class)
@PageTitle("Server Setup Hilfe")
public class ServerSetupHelpView extends Div implements AdminProtectedView {

    private final AdminAuthService adminAuthService;
    private final LocalizationService i18n;

    public ServerSetupHelpView(AdminAuthService adminAuthService, LocalizationService i18n) {
        this.adminAuthService = adminAuthService;
        this.i18n = i18n;
        addClassName("help-root");
        // Runs after both fields are set, because readHelpMarkdown needs i18n.
        add(renderMarkdown(readHelpMarkdown()));
    }

    @Override
    public AdminAuthService getAdminAuthService() {
        return adminAuthService;
    }

    private String readHelpMarkdown() {
        // Only the exact code "en" picks the English file; any other value, null included, gets
        // the German one.
        String resourceName = "en".equals(i18n.currentLanguage())
                ? "/help/server-setup-en.md"
                : "/help/server-setup.md";
        try (InputStream inputStream = getClass().getResourceAsStream(resourceName)) {
            // A missing resource shows up as a null stream, not an exception.
            if (inputStream == null) {
                return fallbackHelpNotFound();
            }
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // The fallbacks are Markdown too, so they render as a heading plus a paragraph.
            return fallbackHelpReadFailed(ex);
        }
    }

    private String fallbackHelpNotFound() {
        return "en".equals(i18n.currentLanguage())
                ? "# Server Setup Help\n\nThe help file was not found."
                : "# Server Setup Hilfe\n\nDie Hilfedatei wurde nicht gefunden.";
    }

    private String fallbackHelpReadFailed(IOException ex) {
        return "en".equals(i18n.currentLanguage())
                ? "# Server Setup Help\n\nThe help file could not be read: " + ex.getMessage()
                : "# Server Setup Hilfe\n\nDie Hilfedatei konnte nicht gelesen werden: " + ex.getMessage();
    }

    private Component renderMarkdown(String markdown) {
        Div content = new Div();
        content.addClassName("help-content");

        List<String> paragraphLines = new ArrayList<>();
        UnorderedList currentList = null;
        StringBuilder codeBlock = null;

        for (String rawLine : markdown.lines().toList()) {
            // Only trailing whitespace is dropped, so an indented "- " or fence is treated as
            // paragraph text.
            String line = rawLine.stripTrailing();
            // A fence toggles the code block; text after the backticks, such as a language tag, is
            // ignored.
            if (line.startsWith("```")) {
                if (codeBlock == null) {
                    flushParagraph(content, paragraphLines);
                    codeBlock = new StringBuilder();
                } else {
                    Pre pre = new Pre(codeBlock.toString().stripTrailing());
                    pre.addClassName("help-code");
                    content.add(pre);
                    codeBlock = null;
                }
                currentList = null;
                continue;
            }

            if (codeBlock != null) {
                // The raw line is kept so indentation inside code survives; the last separator is
                // removed later by stripTrailing.
                codeBlock.append(rawLine).append(System.lineSeparator());
                continue;
            }

            if (line.isBlank()) {
                flushParagraph(content, paragraphLines);
                currentList = null;
                continue;
            }

            // A space is required after the hashes, so "#Title" becomes paragraph text and "##
            // Ports" does not match here.
            if (line.startsWith("# ")) {
                flushParagraph(content, paragraphLines);
                content.add(new H1(line.substring(2).trim()));
                currentList = null;
                continue;
            }

            if (line.startsWith("## ")) {
                flushParagraph(content, paragraphLines);
                content.add(new H2(line.substring(3).trim()));
                currentList = null;
                continue;
            }

            if (line.startsWith("### ")) {
                flushParagraph(content, paragraphLines);
                content.add(new H3(line.substring(4).trim()));
                currentList = null;
                continue;
            }

            if (line.startsWith("- ")) {
                flushParagraph(content, paragraphLines);
                // Consecutive items share one list; a blank line or any other block resets
                // currentList, so the next item opens a new list.
                if (currentList == null) {
                    currentList = new UnorderedList();
                    content.add(currentList);
                }
                currentList.add(new ListItem(line.substring(2).trim()));
                continue;
            }

            // Resetting the list here means a line after an item starts a paragraph rather than
            // continuing the item.
            paragraphLines.add(line);
            currentList = null;
        }

        flushParagraph(content, paragraphLines);
        // An unclosed fence at the end still shows its text, but without the help-code class; an
        // empty one is dropped.
        if (codeBlock != null && !codeBlock.isEmpty()) {
            content.add(new Pre(codeBlock.toString().stripTrailing()));
        }
        return content;
    }

    private void flushParagraph(Div content, List<String> paragraphLines) {
        if (paragraphLines.isEmpty()) {
            return;
        }
        Paragraph paragraph = new Paragraph();
        // Lines are joined with single spaces, so "Open port" and "8080." become "Open port
        // 8080."; inline Markdown is shown as literal text.
        paragraph.add(new Span(String.join(" ", paragraphLines)));
        content.add(paragraph);
        // Clearing the shared list lets renderMarkdown reuse it for the next paragraph.
        paragraphLines.clear();
    }
}
