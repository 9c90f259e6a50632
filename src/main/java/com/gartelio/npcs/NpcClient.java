/*
 * Client-side NPC interface. It adds a journal button to the inventory screen, and it takes the
 * dialogue and page views that NpcNetwork hands to dialogue() and open(), turning each into one of
 * several panel screens built on PaperScreen. Buttons report the player's choices back through
 * NpcNetwork.send or NpcNetwork.choose, keyed by the NPC's UUID. The static fields are shared by
 * every screen and last as long as the class is loaded. Tab buttons change a static tab index and
 * then call m_232761_, and each m_7856_ chooses which buttons to add from the current index.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.event.NpcApiEvents;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lazarusnpcs", value = Dist.CLIENT)
public final class NpcClient {
    /**
     * Texture that PaperScreen draws as one 256 by 202 region behind every panel.
     */
    private static final ResourceLocation PANEL = new ResourceLocation("lazarusnpcs", "textures/gui/journal.png");
    /**
     * UUID of the NPC whose NpcScreen opened most recently; it is null until the first one opens,
     * so the first comparison in open() always resets lastTab.
     */
    private static UUID lastNpc;
    /**
     * Index of the selected NpcScreen tab: 0 Trade, 1 Services, 2 Tasks, 3 Guard. It resets to 0
     * when a different NPC is opened or when the index exceeds the tabs shown.
     */
    private static int lastTab;
    /**
     * Index into NpcContracts.GUARD_RADII, not a block count; the area button advances it modulo
     * the array length.
     */
    private static int guardRadius = 1;
    /**
     * Journal tab index from 0 to 4; it is not reset when the journal closes, so reopening shows
     * the last tab.
     */
    private static int journalTab;

    private NpcClient() {}

    @SubscribeEvent
    public static void inventoryButton(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen)) return;
        // Centres a 176 by 166 area, the inventory panel size, using integer division; a 427 pixel
        // wide screen gives left = 125.
        int left = (event.getScreen().f_96543_ - 176) / 2;
        int top = (event.getScreen().f_96544_ - 166) / 2;
        // The nil UUID marks requests that are not tied to a specific NPC
        event.addListener(Button.m_253074_(Component.m_237119_(), b -> NpcNetwork.send("journal", new UUID(0L, 0L)))
            .m_252987_(left + 74, top + 27, 18, 18)
            .m_257505_(Tooltip.m_257550_(Component.m_237113_("Survivor journal"))).m_253136_());
    }

    @SubscribeEvent
    public static void inventoryIcon(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen)) return;
        int left = (event.getScreen().f_96543_ - 176) / 2;
        int top = (event.getScreen().f_96544_ - 166) / 2;
        // The item is drawn one pixel inside the 18 by 18 button added at left + 74, top + 27, so
        // a 16 pixel icon sits centred on it.
        event.getGuiGraphics().m_280480_(Items.f_42614_.m_7968_(), left + 75, top + 28);
    }

    /**
     * A close view only clears the screen if a DialogueScreen is the current one, so a late close
     * message leaves any other screen alone. Every other view builds a new DialogueScreen,
     * replacing whatever is shown.
     */
    static void dialogue(NpcNetwork.DialogueView view) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (view.close()) {
            if (minecraft.f_91080_ instanceof DialogueScreen) minecraft.m_91152_(null);
        } else minecraft.m_91152_(new DialogueScreen(view));
    }
    /**
     * Dispatches on the page string. Any other value, including an empty one, opens the per-NPC
     * screen and updates the remembered NPC.
     */
    static void open(NpcNetwork.View view) {
        if ("journal".equals(view.page()))
            Minecraft.m_91087_().m_91152_(new JournalScreen(view));
        else if ("encounter".equals(view.page()))
            Minecraft.m_91087_().m_91152_(new EncounterScreen(view));
        else if ("surrender".equals(view.page()))
            Minecraft.m_91087_().m_91152_(new SurrenderScreen(view));
        else {
            // Remember the tab only while talking to the same NPC
            if (!view.npc().equals(lastNpc)) lastTab = 0;
            lastNpc = view.npc();
            Minecraft.m_91087_().m_91152_(new NpcScreen(view));
        }
    }

    /**
     * Shows one NPC line and one button per reply label; every reply carries the view's token back
     * with the chosen index.
     */
    private static final class DialogueScreen extends PaperScreen {
        private final NpcNetwork.DialogueView view;
        private final Component line;

        /**
         * The line is parsed once here instead of on every frame.
         */
        DialogueScreen(NpcNetwork.DialogueView view) { super("Conversation"); this.view = view; this.line = parse(view.lineJson()); }
        /**
         * Reads a JSON text component. A null result becomes an empty component, and JSON that
         * throws is shown as the raw string, so a plain-text line still appears.
         */
        private static Component parse(String json) { try { Component component = Component.Serializer.m_130701_(json); return component == null ? Component.m_237119_() : component; } catch (RuntimeException malformed) { return Component.m_237113_(json); } }

        @Override protected void m_7856_() {
            // Back sends index -1, which lies outside the 0 to n-1 range used by the reply
            // buttons.
            m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> NpcNetwork.choose(view.npc(), view.token(), -1))
                .m_252987_(left() + 202, top() + 8, 42, 16).m_253136_());
            // The loop index is copied into an effectively final local for the lambda. Rows are 22
            // pixels apart from top + 104, so the third reply sits at top + 148.
            for (int i = 0; i < view.labelsJson().size(); i++) { int index = i;
                // The pressed button's f_93623_ is set to false right after sending, before any
                // reply view arrives.
                m_142416_(Button.m_253074_(parse(view.labelsJson().get(i)), b -> { NpcNetwork.choose(view.npc(), view.token(), index); b.f_93623_ = false; })
                    .m_252987_(left() + 28, top() + 104 + i * 22, 200, 20).m_253136_()); }
        }

        @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            label(graphics, "GARTELIO / CONVERSATION", 17, 13, 0xFFE4D9C8);
            label(graphics, view.name(), 20, 36, factionColor(view.faction()));
            // Wraps the line to 214 pixels and draws at most four rows, 12 pixels apart; any
            // further text is dropped.
            int row = 0; for (FormattedCharSequence text : f_96547_.m_92923_(line, 214)) { if (row >= 4) break;
                graphics.m_280649_(f_96547_, text, left() + 20, top() + 52 + row++ * 12, 0xFFEEE7DB, false); }
        }

        /**
         * A registered faction uses its defined colour. Unknown ids fall back to one tone for
         * "hostile" and another for everything else. OR-ing in 0xff000000 gives every result a
         * full alpha byte.
         */
        private static int factionColor(String faction) { NpcFactions.Definition definition = NpcFactions.get(faction);
            return 0xff000000 | (definition == null ? ("hostile".equals(faction) ? 0xd48968 : 0xd8c6aa) : definition.color()); }
    }

    /**
     * Offering supplies sends "tribute" and closes the screen. Leave only closes and sends
     * nothing.
     */
    private static final class EncounterScreen extends PaperScreen {
        private final NpcNetwork.View view;
        EncounterScreen(NpcNetwork.View view){super("Human Encounter");this.view=view;}
        @Override protected void m_7856_(){
            m_142416_(Button.m_253074_(Component.m_237113_("Offer supplies"),b->{NpcNetwork.send("tribute",view.npc());m_7379_();}).m_252987_(left()+35,top()+127,90,20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Leave"),b->m_7379_()).m_252987_(left()+132,top()+127,90,20).m_253136_());}
        @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){super.m_88315_(graphics,mouseX,mouseY,partialTick);
            label(graphics,"GARTELIO / ENCOUNTER",18,14,0xFFE4D9C8);label(graphics,view.name(),20,49,0xFFD4A185);
            // view.service() holds the demanded payment and is spliced into the sentence; the text
            // is capped at four rows.
            wrapped(graphics,"They demand "+view.service()+" to let you pass. You can leave the area instead. Attacking will provoke the group.",20,72,212,0xFFE3D9C9,4);}
    }


    /**
     * Take and let-go are always offered. Each button sends its action for this NPC and then
     * closes the screen.
     */
    private static final class SurrenderScreen extends PaperScreen {
        private final NpcNetwork.View view;
        SurrenderScreen(NpcNetwork.View view){super("Surrender");this.view=view;}
        @Override protected void m_7856_(){
            m_142416_(Button.m_253074_(Component.m_237113_("Take supplies"),b->{NpcNetwork.send("strip",view.npc());m_7379_();}).m_252987_(left()+35,top()+140,90,20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Let them go"),b->{NpcNetwork.send("letgo",view.npc());m_7379_();}).m_252987_(left()+132,top()+140,90,20).m_253136_());
            // The service field carries the extra options the server allows, comma-separated
            List<String> extra=List.of(view.service().split(","));
            // Extra options appear only when listed in the service field. An empty field splits
            // into one empty entry, so neither extra button is added. The extra buttons sit 24
            // pixels above the main pair.
            if(extra.contains(NpcApiEvents.PrisonerChoices.INTERROGATE))m_142416_(Button.m_253074_(Component.m_237113_("Interrogate"),b->{NpcNetwork.send("interrogate",view.npc());m_7379_();}).m_252987_(left()+35,top()+116,90,20).m_253136_());
            if(extra.contains(NpcApiEvents.PrisonerChoices.REFUGE))m_142416_(Button.m_253074_(Component.m_237113_("Send to refuge"),b->{NpcNetwork.send("refuge",view.npc());m_7379_();}).m_252987_(left()+132,top()+116,90,20).m_253136_());
        }
        @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){super.m_88315_(graphics,mouseX,mouseY,partialTick);
            // Any role other than "soldier" is labelled Looter. The reward text is fixed client
            // text chosen by the same role test.
            label(graphics,"GARTELIO / SURRENDER",18,14,0xFFE4D9C8);label(graphics,"soldier".equals(view.role())?"Rogue soldier":"Looter",20,49,0xFFD4A185);
            wrapped(graphics,"They dropped their weapon and wait for one minute. Take their supplies ("+("soldier".equals(view.role())?"1 canned food and 2 iron ingots":"1 canned food, maybe a bandage")+") or let them go; either way they leave. A prisoner killed now drops nothing and costs Wardens trust.",20,66,212,0xFFE3D9C9,4);}
    }

    /**
     * Five-tab journal. The tab-name button cycles journalTab, and m_7856_ adds only the buttons
     * that belong to the current tab and state.
     */
    private static final class JournalScreen extends PaperScreen {
        /**
         * reputationPage is per instance, so unlike journalTab it restarts at 0 each time a
         * journal is opened.
         */
        private final NpcNetwork.View view; private int reputationPage;
        JournalScreen(NpcNetwork.View view){super("Survivor Journal"); this.view=view;}
        @Override protected void m_7856_(){
            m_142416_(Button.m_253074_(Component.m_237113_("Back"),b->m_7379_()).m_252987_(left()+202,top()+8,42,16).m_253136_());
            // The button shows the current tab, and pressing it moves on; from Reputation (4), (4
            // + 1) % 5 gives 0, the Task tab.
            String tabName = switch(journalTab){case 1->"Contracts";case 2->"Stories";case 3->"Encounters";case 4->"Reputation";default->"Task";};
            m_142416_(Button.m_253074_(Component.m_237113_(tabName),b->{journalTab=(journalTab+1)%5;m_232761_();}).m_252987_(left()+138,top()+8,60,16).m_253136_());
            // Reputation tab shows eight factions per page
            if(journalTab==4&&NpcIdentity.FACTIONS.length>8){
                // The page buttons do not rebuild the screen; rendering reads reputationPage
                // directly on the next frame.
                m_142416_(Button.m_253074_(Component.m_237113_("<"),b->reputationPage=Math.max(0,reputationPage-1)).m_252987_(left()+55,top()+172,28,16).m_253136_());
                // The last page index is (n - 1) / 8. With 17 factions, pages 0 to 2 exist and the
                // last shows only faction 16.
                m_142416_(Button.m_253074_(Component.m_237113_(">"),b->reputationPage=Math.min((NpcIdentity.FACTIONS.length-1)/8,reputationPage+1)).m_252987_(left()+173,top()+172,28,16).m_253136_());}
            if(journalTab==1){
                // The release button is hidden when the contract summary starts with "No active".
                if(!view.contract().startsWith("No active"))m_142416_(Button.m_253074_(Component.m_237113_("Release all contracts"),b->NpcNetwork.send("releaseall",new UUID(0,0))).m_252987_(left()+60,top()+168,136,18).m_253136_());
            }else if(journalTab==3){
                // An empty encounter text gives an empty first line, and the isEmpty check below
                // also keeps the button away.
                String first=view.encounter().lines().findFirst().orElse("");
                // The state is read from the first line's suffix; "(failed" is matched anywhere so
                // that failed text with extra detail still counts.
                boolean finished=first.endsWith("(completed)")||first.endsWith("(expired)")||first.endsWith("(abandoned)")||first.contains("(failed");
                if(!view.encounter().isEmpty()&&!finished)m_142416_(Button.m_253074_(Component.m_237113_("Abandon encounter task"),b->NpcNetwork.send("encabandon",new UUID(0,0))).m_252987_(left()+60,top()+172,136,16).m_253136_());
            }else if(journalTab==0&&!"No active task".equals(view.task()))m_142416_(Button.m_253074_(Component.m_237113_("Abandon"),b->NpcNetwork.send("abandon",new UUID(0,0))).m_252987_(left()+178,top()+95,60,16).m_253136_());
        }
        /**
         * Back and closing both open a new InventoryScreen for f_91074_, which returns to where
         * the journal button lives; nothing happens while f_96541_ or its f_91074_ is null.
         */
        @Override public void m_7379_(){if(f_96541_!=null&&f_96541_.f_91074_!=null)f_96541_.m_91152_(new InventoryScreen(f_96541_.f_91074_));}
        @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){super.m_88315_(graphics,mouseX,mouseY,partialTick); label(graphics,"GARTELIO / JOURNAL",17,13,0xFFE4D9C8);
            if(journalTab==4){label(graphics,"FACTION REPUTATION",20,39,0xFFD4A185);
                // Draws factions page * 8 up to the array end, and y uses i % 8, so each page
                // starts at the top row; with 10 factions, page 1 draws indices 8 and 9 at y 56
                // and 70. The reputation array is indexed in parallel with NpcIdentity.FACTIONS,
                // and the score is right-aligned to x 230 by its measured width.
                for(int i=reputationPage*8;i<Math.min(NpcIdentity.FACTIONS.length,(reputationPage+1)*8);i++){int y=56+i%8*14;String name=NpcIdentity.label(NpcIdentity.FACTIONS[i]);label(graphics,name,20,y,0xFFE3D9C9);String score=(NpcHostility.isEnemyStanding(view.reputation()[i])?"ENEMY  ":"")+view.reputation()[i]+"/100";label(graphics,score,230-f_96547_.m_92895_(score),y,0xFFFFFFFF);}return;}
            if(journalTab==3){label(graphics,"ENCOUNTER TASK",20,39,0xFFD4A185);
                if(view.encounter().isEmpty()){wrapped(graphics,"No encounter task. Survivors in trouble may ask for your help.",20,55,215,0xFFB9A995,3);return;}
                // The second line may wrap to three rows and the others to two. y advances 12 per
                // row plus 3, so a two-row first line moves y from 55 to 82. Drawing stops once y
                // reaches 166, and the last line uses the accent colour.
                String[]lines=view.encounter().lines().toArray(String[]::new);int y=55;for(int i=0;i<lines.length&&y<166;i++){int max=i==1?3:2;int rows=Math.min(max,f_96547_.m_92923_(Component.m_237113_(lines[i]),215).size());wrapped(graphics,lines[i],20,y,215,i==0?0xFFF4ECE0:i==lines.length-1?0xFFD4A185:0xFFE3D9C9,rows);y+=12*rows+3;}return;}
            // Each story gets at most two rows with a fixed 26 pixel step; y goes 56, 82, 108,
            // 134, 160, 186, so at most five stories are drawn.
            if(journalTab==2){label(graphics,"DISCOVERED STORIES",20,39,0xFFD4A185);int y=56;for(String story:view.stories().split("\\n")){wrapped(graphics,story,20,y,215,0xFFF1EADD,2);y+=26;if(y>174)break;}return;}
            // Contract entries are separated by " | ". Each takes up to three rows plus a 4 pixel
            // gap, and there is no bottom limit.
            if(journalTab==1){label(graphics,"ESCORTS AND GUARDS",20,39,0xFFD4A185);int y=55;for(String line:view.contract().split(" \\| ")){wrapped(graphics,line,20,y,215,0xFFF1EADD,3);y+=12*Math.min(3,f_96547_.m_92923_(Component.m_237113_(line),215).size())+4;}return;}
            label(graphics,"CURRENT TASK",20,39,0xFFD4A185); wrapped(graphics,view.task(),20,55,215,0xFFF1EADD,3);
            // Nothing is drawn when the first location line is empty. Lines are 11 pixels apart,
            // the first in the accent colour and the rest dimmer, each passed through m_92834_
            // with 152.
            String[] where = view.taskLocation().split("\n"); for(int i=0;i<where.length&&!where[0].isEmpty();i++)label(graphics,f_96547_.m_92834_(where[i],152),20,93+i*11,i==0?0xFFD4A185:0xFFB9A995);
            // A one-pixel divider from x 18 to 238 separates the task from the reputation summary.
            graphics.m_280509_(left()+18,top()+117,left()+238,top()+118,0xFF7B473A); label(graphics,"FACTION REPUTATION",20,124,0xFFD4A185);
            // The summary shows at most the first four factions; the Reputation tab lists the
            // rest.
            for(int i=0;i<Math.min(4,NpcIdentity.FACTIONS.length);i++){ String name=NpcIdentity.label(NpcIdentity.FACTIONS[i]); label(graphics,name,20,140+i*13,0xFFE3D9C9); String score=(NpcHostility.isEnemyStanding(view.reputation()[i])?"ENEMY  ":"")+view.reputation()[i]+"/100"; label(graphics,score,230-f_96547_.m_92895_(score),140+i*13,0xFFFFFFFF); }
            label(graphics,"More standings: Reputation tab",20,191,0xFFB9A995); }
    }

    /**
     * Per-NPC screen with three or four tabs. Which action buttons appear depends on the tab,
     * whether the NPC is a base member, and its profession.
     */
    private static final class NpcScreen extends PaperScreen {
        private final NpcNetwork.View view;
        NpcScreen(NpcNetwork.View view){super("NPC Interaction");this.view=view;}
        @Override protected void m_7856_(){ m_142416_(Button.m_253074_(Component.m_237113_("Close"),b->m_7379_()).m_252987_(left()+199,top()+8,48,16).m_253136_());
            // The Guard tab only appears when a contract status is present
            String[] tabs=view.contract().isEmpty()?new String[]{"Trade","Services","Tasks"}:new String[]{"Trade","Services","Tasks","Guard"}; if(lastTab>=tabs.length)lastTab=0;
            // Four tabs use width 52 and step 56, ending at 17 + 3 * 56 + 52 = 237. Three tabs use
            // width 69 and step 74, ending at 234, so both fit inside the 256 pixel panel.
            int width=tabs.length==4?52:69,step=tabs.length==4?56:74;
            for(int i=0;i<tabs.length;i++){int index=i;m_142416_(Button.m_253074_(Component.m_237113_(tabs[i]),b->{lastTab=index;m_232761_();}).m_252987_(left()+17+i*step,top()+47,width,18).m_253136_());}
            // Guard tab. The radius is read when the buttons are built, so pressing the area
            // button advances guardRadius and rebuilds to relabel it. The guard action sends
            // "guard:" followed by that radius. A contract starting with "On duty" or "Walking"
            // turns the label into Renew, and Dismiss also appears while "Escorting". The early
            // return skips the other tab branches.
            if(lastTab==3){int radius=NpcContracts.GUARD_RADII[guardRadius];m_142416_(Button.m_253074_(Component.m_237113_("Area: "+radius+" blocks"),b->{guardRadius=(guardRadius+1)%NpcContracts.GUARD_RADII.length;m_232761_();}).m_252987_(left()+21,top()+132,104,18).m_253136_());boolean mine=view.contract().startsWith("On duty")||view.contract().startsWith("Walking");m_142416_(Button.m_253074_(Component.m_237113_(mine?"Renew (+1 day)":"Guard here"),b->action("guard:"+radius)).m_252987_(left()+131,top()+132,104,18).m_253136_());if(mine||view.contract().startsWith("Escorting"))m_142416_(Button.m_253074_(Component.m_237113_("Dismiss"),b->action("dismiss")).m_252987_(left()+131,top()+153,104,18).m_253136_());return;}
            // Trade is offered by any non-base NPC, and at a base only by the trader or armorer.
            if(lastTab==0){if(!view.baseMember()||"trader".equals(view.profession())||"armorer".equals(view.profession()))m_142416_(Button.m_253074_(Component.m_237113_("Open trade offers"),b->action("trade")).m_252987_(left()+42,top()+105,172,20).m_253136_());}
            else if(lastTab==1){ String role=view.role(); String service="medic".equals(view.profession())?"stabilize":"survivor".equals(role)?"repair":"medic".equals(role)?"stabilize":"hunter".equals(role)?"scout":"escort";
                // The medic profession overrides the role. Otherwise survivor maps to repair,
                // medic to stabilize, hunter to scout, and any other role to escort. At a base,
                // only the armorer and medic get the request button.
                if(!view.baseMember()||"armorer".equals(view.profession())||"medic".equals(view.profession())){
                    m_142416_(Button.m_253074_(Component.m_237113_("Request "+service),b->action(service)).m_252987_(left()+42,top()+123,172,20).m_253136_()); }}
            else if(!view.baseMember()||"leader".equals(view.profession()))
                m_142416_(Button.m_253074_(Component.m_237113_("Accept / turn in task"),b->action("task")).m_252987_(left()+42,top()+154,172,20).m_253136_()); }
        /**
         * Every NPC action is sent as a kind string together with this NPC's UUID.
         */
        private void action(String kind){ NpcNetwork.send(kind,view.npc()); }
        @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){ super.m_88315_(graphics,mouseX,mouseY,partialTick);
            // The subtitle is the faction label plus the profession with underscores turned into
            // spaces, added only when a profession is set.
            label(graphics,view.name(),17,14,0xFFF4ECE0); String subtitle=NpcIdentity.label(view.faction()); if(!view.profession().isEmpty())subtitle+=" / "+view.profession().replace('_',' ');
            label(graphics,subtitle,18,31,0xFFD4A185);
            // Uses the same base-member and profession test as the trade button, so the text
            // matches whether the button exists.
            if(lastTab==0)wrapped(graphics,view.baseMember()&&!"trader".equals(view.profession())&&!"armorer".equals(view.profession())?"This base member does not trade. Ask the armorer or merchant.":"Inspect this survivor's current stock and negotiate using the established trade menu.",21,76,211,0xFFE3D9C9);
            else if(lastTab==1){if(view.baseMember()&&!"armorer".equals(view.profession())&&!"medic".equals(view.profession()))wrapped(graphics,"At this base the armorer repairs gear and the medic treats wounds.",21,77,213,0xFFE3D9C9);else{
                // Chooses the cost text with the same medic-overrides-role rule used for the
                // request button.
                String service=switch("medic".equals(view.profession())?"medic":view.role()){case"survivor"->"Repair 25% durability. Cost: 3 iron ingots. Cooldown: 5 min.";case"medic"->"Heal 4 hearts and clear poison/weakness. Cost: 2 bandages + 1 canned water.";case"hunter"->"Scout infected and untouched supplies. Cost: 1 canned food. Cooldown: 3 min.";default->"Escort for 5 min: follows a few steps behind and defends you. Cost: 3 canned food + 2 iron ingots.";};
                wrapped(graphics,service,21,77,213,0xFFE3D9C9);
                // view.service() is drawn below the cost text in the accent colour.
                wrapped(graphics,view.service(),21,150,213,0xFFD4A185); }}
            else if(lastTab==3){wrapped(graphics,"Guards hold the spot where you stand now and fight threats inside the chosen area. Only you can renew, change or dismiss them.",21,70,213,0xFFE3D9C9,3);wrapped(graphics,view.contract(),21,107,213,0xFFD4A185,2);}
            else{label(graphics,"TASK / REWARD",21,77,0xFFD4A185);wrapped(graphics,view.baseMember()?"leader".equals(view.profession())?"Ask the leader about faction missions.":"Faction missions are assigned by the base leader.":view.task(),21,94,213,0xFFE3D9C9,4);}
            // "independent" shows Neutral; any other faction is looked up by its position in
            // NpcIdentity.FACTIONS and used as an index into the reputation array.
            label(graphics,"Standing: "+("independent".equals(view.faction())?"Neutral":view.reputation()[Arrays.asList(NpcIdentity.FACTIONS).indexOf(view.faction())]+"/100"),21,181,0xFFB9A995); }
    }

    /**
     * Base for every panel: left() and top() centre the 256 by 202 texture, and label and wrapped
     * take coordinates relative to that corner.
     */
    private abstract static class PaperScreen extends Screen {
        PaperScreen(String title){super(Component.m_237113_(title));} int left(){return (f_96543_-256)/2;} int top(){return (f_96544_-202)/2;}
        @Override public boolean m_7043_(){return false;}
        /**
         * m_280273_ runs first, then the panel texture, and super last so the added widgets are
         * drawn over the texture.
         */
        @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){m_280273_(graphics);graphics.m_280163_(PANEL,left(),top(),0,0,256,202,256,202);super.m_88315_(graphics,mouseX,mouseY,partialTick);}
        /**
         * Draws at the panel-relative position with the shadow flag off.
         */
        void label(GuiGraphics graphics,String value,int x,int y,int color){graphics.m_280056_(f_96547_,value,left()+x,top()+y,color,false);}
        /**
         * Defaults to at most seven wrapped rows.
         */
        void wrapped(GuiGraphics graphics,String value,int x,int y,int width,int color){wrapped(graphics,value,x,y,width,color,7);}
        /**
         * Rows are 12 pixels apart. The limit is checked after drawing, so a maxLines of 0 or less
         * still draws one row.
         */
        void wrapped(GuiGraphics graphics,String value,int x,int y,int width,int color,int maxLines){int line=0;for(FormattedCharSequence text:f_96547_.m_92923_(Component.m_237113_(value),width)){graphics.m_280649_(f_96547_,text,left()+x,top()+y+line*12,color,false);if(++line>=maxLines)break;}}
    }
}
