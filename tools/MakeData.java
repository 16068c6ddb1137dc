// Writes the game's data into src/main/resources; run by hand from the repository root:
//   java tools/MakeData.java
// Needs the Debian font fonts-wqy-microhei for the bitmap font and the numerals.
//
// Ids (a record's id is its row in its table):
// items /item.bin (group 1; kind = layout byte):
//   0 小还丹 hp+80   1 回气散 sp+40   2 解毒草 cures poison   3 还魂丹 revives, hp 30%
//   4 醒神散 cures freeze and chaos   5 铁矿石, 6 灵木 forge materials (kind 4)
//   8 初入江湖 task record (kind 6)   10 铜钥匙 key item (kind 3)   47 星蕴 star (kind 7, in level 1's first chest)
//   48 星元丹 star item (kind 8, paid with 星蕴)   7 遁地符 escape from battle (kind 2)
//   9, 11..46 unused rows (kind 5, no name)
// equipment /equip.bin (group 0; kind = slot, 0 weapon; classReq = hero typeId + 1):
//   0 木剑 1 竹杖 2 短刺 (start weapons of heroes 0, 1, 2)   3 铁剑 4 铜杖 5 钢刺 (level 3)
//   6 布衣 (slot 1, everyone, worn at start; forged with 铁矿石 and 灵木 into 7)   7 皮甲 (slot 1, level 3)
// skills /skill.bin (group 2; kind 0 damage, 1 support, 3 buff):
//   0 剑气 (upgrade to 6)   1 回春 heal   2 毒针 poison   3 震地 all enemies, freeze
//   4 迷魂 chaos   5 铁布衫 buff 7 on all allies   6 剑气二重   7 坚守 (buff: defense +10)
//   97 防御 (the battle command's buff: defense +60)   8..96 unused buff rows
// heroes /hero.bin: 0 林风 (skill 0), 1 苏婉 (skill 1), 2 叶青 (skill 2)
// monsters /monster.bin: 0 野狼 1 山贼 2 毒蛛 (poison) 3 山贼头目 (freeze, chaos);
//   teams /EnemyTeam.bin: 0 {0} 1 {0,1} 2 {1,2} 3 {3}
// battle sprites /hN.ani (heroes), /mN.ani (monsters), /bf.ani hits, /bz.ani statuses, /bx.ani cursor
// animations /aN.ani with /aN_0.png (level tile-set id N): 0..2 heroes, 3 "!" marker, 4 door,
//   5 chest, 6 townsfolk, 7 enemy; /a_sj.ani buttons, /baozha.ani fade
// levels /s0: scene 1 (entry 0, map /map1.bin), scene 2 (entry 1, /map2.bin); variables 1..3,
//   10..13 (the elder's choice and key, the cut-scene seen, the carter's answer)
// music /s.bin: tracks 0 and 1, then an end mark
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MakeData {
    static final String DIR = "src/main/resources/";
    static final Font FONT = new Font("WenQuanYi Micro Hei", Font.PLAIN, 12);
    static final int[] ALWAYS = { 1, 0 };
    static int row;

    // A big-endian writer over a byte buffer.
    static class W extends DataOutputStream {
        W() { super(new ByteArrayOutputStream()); }
        byte[] b() { return ((ByteArrayOutputStream) out).toByteArray(); }
        W s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
        W y(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
        W u(String... v) throws IOException { for (String x : v) writeUTF(x); return this; }
        void save(String name) throws IOException { FileOutputStream f = new FileOutputStream(DIR + name); f.write(b()); f.close(); }
    }

    static int[] a(int... v) { return v; }

    static int[][] g(int[]... v) { return v; }

    public static void main(String[] args) throws Exception {
        new File(DIR).mkdirs();
        if (!FONT.getFamily().startsWith("WenQuanYi")) throw new IOException("install fonts-wqy-microhei");
        font();
        tables();
        units();
        art();
        levels();
        music();
        FileOutputStream f = new FileOutputStream(DIR + "game.jad");
        f.write("MIDlet-Name: Game\nMIDlet-Version: 1.0.0\nChannel-ID: 0000\nGameCenterUrl: http://localhost/\n".getBytes("UTF-8"));
        f.close();
    }

    // Pixels of c drawn centred in a w x h cell with its baseline at row base.
    static boolean[] glyph(Font font, char c, int w, int h, int base) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setFont(font);
        g.drawString("" + c, (w - g.getFontMetrics().charWidth(c)) / 2, base);
        boolean[] px = new boolean[w * h];
        for (int i = 0; i < px.length; i++) px[i] = (im.getRGB(i % w, i / w) & 0xff) > 128;
        return px;
    }

    // /ui.x6f (MainCanvas.loadGlyphs): one 12x12 font of ASCII, GB2312 rows 1 and 3 (punctuation,
    // full-width forms) and the level-1 characters; 2 bytes a row, lowest bit leftmost.
    static void font() throws IOException {
        StringBuffer chars = new StringBuffer();
        for (char c = 32; c < 127; c++) chars.append(c);
        for (int hi = 0xA1; hi <= 0xD7; hi++) {
            for (int lo = 0xA1; lo <= 0xFE && (hi == 0xA1 || hi == 0xA3 || hi >= 0xB0); lo++) {
                String s = new String(new byte[] { (byte) hi, (byte) lo }, "GB2312");
                if (s.length() == 1 && s.charAt(0) != 0xFFFD) chars.append(s);
            }
        }
        W o = new W().u("x6f");
        o.writeInt(1);
        o.writeUTF(chars.toString());
        o.writeInt(12);
        o.writeInt(12);
        o.writeInt(chars.length() * 24);
        for (int k = 0; k < chars.length(); k++) {
            boolean[] px = glyph(FONT, chars.charAt(k), 12, 12, 10);
            for (int y = 0; y < 12; y++) {
                int bits = 0;
                for (int x = 0; x < 12; x++) bits |= px[y * 12 + x] ? 1 << x : 0;
                o.y(bits, bits >> 8);
            }
        }
        o.save("ui.x6f");
    }

    // One ResourceTable.readGroup record; the row index goes first into the shorts.
    static void rec(W o, int[] bools, int[] bytes, int[] shorts, int[][] lists, String name, String desc, int... flags) throws IOException {
        o.y(0, bools.length).y(bools).y(bytes.length).y(bytes).y(shorts.length + 1).s(row++).s(shorts).y(0, 0, lists.length);
        for (int[] l : lists) o.y(l.length).s(l);
        o.y(2).u(name, desc).y(flags.length).y(flags);
    }

    // The second short row is the forge recipe (MenuScreen.runCraftMenu): material, crystal (-1
    // none), the equipment forged and the success rate in percent; empty for none.
    static void equip(W o, int slot, int hero, int lv, int price, int hp, int minAtk, int maxAtk, int def, String name, String desc, int... recipe) throws IOException {
        rec(o, a(), a(lv), a(price, price / 2, slot == 0 ? 7 : 8, 0, hp, 0, minAtk, maxAtk, def, 0, 0, 0), g(a(), recipe), name, desc, slot, 0, hero);
    }

    static void potion(W o, int price, int icon, int hpPct, int hp, int sp, int revive, String name, String desc) throws IOException {
        rec(o, a(1, revive), a(0, 0, hpPct, 0, 0), a(price, price / 2, icon, 0, hp, sp, 0), g(), name, desc, 0, 1);
    }

    static void cure(W o, int price, int freeze, int poison, int chaos, String name, String desc) throws IOException {
        rec(o, a(1, freeze, poison, chaos, 0), a(0, 0), a(price, price / 2, 2), g(), name, desc, 2, 1);
    }

    static void plain(W o, int kind, int price, int icon, String name, String desc) throws IOException {
        rec(o, a(), a(0), a(price, price / 2, icon), g(), name, desc, kind);
    }

    // Damage skill on target mode t: sp and rage spent, extra damage %, status (1 freeze,
    // 2 poison, 3 chaos) and its turns, the next skill, its unlock cost, the level it needs, and
    // the skill it replaces.
    static void hit(W o, int t, int sp, int rage, int pct, int status, int turns, int next, int cost, int lv, int family, String name, String desc) throws IOException {
        rec(o, a(0, 0, 0, 0), a(status, 0, 0, 0, t), a(9, next, 0, -sp, -rage, pct, 0, 1, turns, 0, 0, cost, lv, family, 0), g(a()),
                name, desc, 0, rage > 0 ? 1 : 0, 1, status, 0, 0, 0);
    }

    // Support skill on target mode t: sp spent, heal % and amount, buffs and their turns.
    static void aid(W o, int t, int sp, int pct, int heal, int[] buffs, int turns, String name, String desc) throws IOException {
        rec(o, a(0, 0, 0, 0, 0), a(4, 0, 0, 0, t, pct, 0), a(10, -1, 0, -sp, 0, heal, 0, turns, 0, 0, 0, 0, 0, -1), g(buffs),
                name, desc, 1, 0, 1, buffs.length > 0 ? 1 : 0, 0, 0, 0);
    }

    static void tables() throws IOException {
        W o = new W().s(49);
        row = 0;
        potion(o, 20, 0, 0, 80, 0, 0, "小还丹", "恢复生命80点");
        potion(o, 30, 1, 0, 0, 40, 0, "回气散", "恢复精气40点");
        cure(o, 15, 0, 1, 0, "解毒草", "解除中毒");
        potion(o, 100, 3, 30, 0, 0, 1, "还魂丹", "复活并恢复三成生命");
        cure(o, 25, 1, 0, 1, "醒神散", "解除冰冻与混乱");
        plain(o, 4, 10, 4, "铁矿石", "打造用的材料");
        plain(o, 4, 10, 4, "灵木", "打造用的材料");
        rec(o, a(1, 0, 0, 0, 1), a(0, 0), a(40, 20, 2), g(), "遁地符", "战斗中使用,逃离战斗", 2, 1);
        rec(o, a(), a(), a(), g(a(50), a(20), a(0), a(2), a(), a()), "初入江湖", "走到竹林小径", 6);
        plain(o, 5, 0, 0, "", "");
        plain(o, 3, 0, 5, "铜钥匙", "打开上锁的宝箱");
        while (row < 47) plain(o, 5, 0, 0, "", "");
        rec(o, a(), a(0), a(6), new int[6][0], "星蕴", "提升星位所需", 7);
        rec(o, a(), a(0, 0), a(50, 25, 6, 0, 2, 0, 0, 0, 0, 0, 20), g(), "星元丹", "消耗星蕴,永久提升攻击与生命", 8, 1);
        o.save("item.bin");

        o = new W().s(8);
        row = 0;
        equip(o, 0, 1, 0, 30, 0, 3, 5, 0, "木剑", "林风的木剑");
        equip(o, 0, 2, 0, 30, 0, 2, 6, 0, "竹杖", "苏婉的竹杖");
        equip(o, 0, 3, 0, 30, 0, 3, 4, 0, "短刺", "叶青的短刺");
        equip(o, 0, 1, 3, 120, 0, 8, 12, 0, "铁剑", "林风的铁剑");
        equip(o, 0, 2, 3, 120, 0, 6, 14, 0, "铜杖", "苏婉的铜杖");
        equip(o, 0, 3, 3, 120, 0, 8, 10, 0, "钢刺", "叶青的钢刺");
        equip(o, 1, 0, 0, 40, 20, 0, 0, 3, "布衣", "生命+20 防御+3", 5, 6, 7, 100);
        equip(o, 1, 0, 3, 150, 50, 0, 0, 8, "皮甲", "生命+50 防御+8");
        o.save("equip.bin");

        o = new W().s(98);
        row = 0;
        hit(o, 3, 8, 0, 50, 0, 0, 6, 1, 0, -1, "剑气", "攻击一个敌人");
        aid(o, 0, 10, 20, 40, a(), 0, "回春", "恢复一名同伴的生命");
        hit(o, 3, 8, 0, 20, 2, 3, -1, 0, 0, -1, "毒针", "攻击并使敌人中毒");
        hit(o, 5, 0, 50, 30, 1, 1, -1, 0, 0, -1, "震地", "攻击全体敌人并冰冻");
        hit(o, 3, 12, 0, 0, 3, 2, -1, 0, 0, -1, "迷魂", "使敌人混乱");
        aid(o, 2, 12, 0, 0, a(7), 3, "铁布衫", "全体同伴防御提升");
        hit(o, 3, 10, 0, 100, 0, 0, -1, 0, 3, 0, "剑气二重", "强力攻击一个敌人");
        rec(o, a(1), a(4, 0, 0, 0), a(10, -1, 0, 0, 0, 0, 0, 10, 0, 0, 0), g(a()), "坚守", "防御提升", 3);
        while (row < 97) rec(o, a(0), a(0, 0, 0, 0), a(10, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0), g(a()), "", "", 3);
        rec(o, a(1), a(4, 0, 0, 0), a(10, -1, 0, 0, 0, 0, 0, 60, 0, 0, 0), g(a()), "防御", "防御提升", 3);
        o.save("skill.bin");
    }

    static void units() throws IOException {
        W o = new W();
        String[] names = { "林风", "剑客", "苏婉", "医者", "叶青", "侠女" };
        for (int t = 0; t < 3; t++) {
            // Hero.load: name, nickname, typeId, level; growth per level of min and max attack,
            // hp, sp, defense, crit, dodge; min and max attack, hp, sp, defense, crit and dodge
            // (1/100 %), rage, hit %, resist, defense divisor, stun resist, 6 more chances;
            // skills; 8 equipment slots; battle sprite; target index.
            o.u(names[2 * t], names[2 * t + 1]).s(t, 1, 2, 3, 20, 5, 1, 20, 20, 10 + t, 16 + t * 2);
            o.writeInt(160 - t * 20);
            o.s(50 + t * 10, 4, 500, 500, 100, 95, 0, 2, 10, 0, 0, 0, 0, 0, 0);
            o.y(1).s(t).y(8).s(t, 6, -1, -1, -1, -1, -1, -1).u("h" + t).y(0);
        }
        o.save("hero.bin");

        o = new W();
        String[] monsters = { "野狼", "山贼", "毒蛛", "山贼头目" };
        // Per monster: level, min and max attack, hp, defense, chaos chance of a hit, a skill
        // (-1 none) and its %, experience, gold, an item drop and its %, an equipment drop (-1
        // none, else 100 %).
        int[][] st = { { 1, 6, 9, 60, 2, 0, -1, 0, 20, 10, 0, 60, -1 }, { 2, 9, 13, 90, 3, 0, -1, 0, 40, 20, 1, 50, -1 },
                { 3, 8, 12, 80, 2, 0, 2, 40, 45, 25, 2, 60, -1 }, { 4, 26, 36, 300, 6, 20, 3, 35, 150, 100, 3, 100, 7 } };
        for (int m = 0; m < 4; m++) {
            // Creature.load: name, nickname, typeId, level, min and max attack, hp, sp, defense,
            // crit, dodge, rage, hit, resist, divisor, 7 resists and chances, chaos chance and
            // turns; skills with their %, experience, gold, item drops with their %, equipment
            // drops with their %, battle sprite, target index, 8 flags.
            int[] v = st[m];
            int sk = v[6] < 0 ? 0 : 1, eq = v[12] < 0 ? 0 : 1;
            o.u(monsters[m], "").s(m, v[0], v[1], v[2]);
            o.writeInt(v[3]);
            o.s(0, v[4], 300, 300, 100, 90, 0, 2, 0, 0, 0, 0, 0, 0, 0, v[5], 2);
            o.y(sk).s(sk == 0 ? a() : a(v[6])).y(sk).s(sk == 0 ? a() : a(v[7]));
            o.writeInt(v[8]);
            o.s(v[9]).y(1).s(v[10]).y(1).s(v[11]).y(eq).s(eq == 0 ? a() : a(v[12])).y(eq).s(eq == 0 ? a() : a(100));
            o.u("m" + m).y(0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        o.save("monster.bin");
        new W().s(1, 0, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 2, 1, 2, 0, 0, 0, 1, 3, 0, 0, 0, 0).save("EnemyTeam.bin");
    }

    // A palette PNG (PLTE, tRNS for transparency), the only kind GameUtils.loadPngImage reads.
    static void png(String name, BufferedImage im) throws IOException {
        int w = im.getWidth(), h = im.getHeight(), n = 0;
        int[] pal = new int[256];
        byte[] px = new byte[w * h];
        for (int i = 0; i < px.length; i++) {
            int c = im.getRGB(i % w, i / w);
            c = c >>> 24 < 128 ? 0 : c | 0xFF000000;
            int k = 0;
            while (k < n && pal[k] != c) k++;
            if (k == n) pal[n++] = c;
            px[i] = (byte) k;
        }
        byte[][] ch = new byte[4][n];
        for (int k = 0; k < n; k++) for (int j = 0; j < 4; j++) ch[j][k] = (byte) (pal[k] >> (24 - 8 * j));
        BufferedImage ix = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, n, ch[1], ch[2], ch[3], ch[0]));
        ix.getRaster().setDataElements(0, 0, w, h, px);
        ImageIO.write(ix, "png", new File(DIR + name));
    }

    static void box(Graphics2D g, int x, int y, int w, int h, int rgb) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
        g.setColor(new Color(rgb).darker().darker());
        g.drawRect(x, y, w - 1, h - 1);
    }

    // Sprite sheet: n cells of cw x ch, each a box with a dark mark on the side it faces (up,
    // down, left, right by (k / step) % 4); with step 2 the odd cells are a step, 1 px higher.
    static BufferedImage sheet(int cw, int ch, int n, int rgb, int step) {
        BufferedImage im = new BufferedImage(cw * n, ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        for (int k = 0; k < n; k++) {
            int x = k * cw + cw / 6, y = ch / 6 - k % step, w = cw - cw / 3, h = ch - ch / 6 - 2, d = k / step % 4;
            box(g, x, y, w, h, rgb);
            box(g, x + (d < 2 ? w / 2 - 2 : d == 2 ? 1 : w - 5), y + (d == 0 ? 1 : d == 1 ? h - 5 : h / 3), 4, 4, 0x202020);
        }
        return im;
    }

    // /name.ani (SpriteAnimation) and its image /name_0.png.
    static void anim(String name, int cw, int ch, int ox, int oy, BufferedImage im, int[]... anims) throws IOException {
        W o = new W().s(cw, ch, ox, oy).y(anims.length);
        for (int[] t : anims) o.y(t.length).s(t);
        o.save(name + ".ani");
        png(name + "_0.png", im);
    }

    // Numeral strip: the characters of s in w x h frames, white with a dark shadow.
    static void digits(String name, String s, int w, int h, int size) throws IOException {
        BufferedImage im = new BufferedImage(w * s.length(), h, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < s.length(); k++) {
            boolean[] px = glyph(new Font("WenQuanYi Micro Hei", Font.BOLD, size), s.charAt(k), w, h, h - 1);
            for (int i = 0; i < px.length; i++) {
                if (px[i]) im.setRGB(k * w + i % w, i / w, -1);
                else if (i % w > 0 && i >= w && px[i - w - 1]) im.setRGB(k * w + i % w, i / w, 0xFF000000);
            }
        }
        png(name, im);
    }

    // Every image GameConfig.loadImage is given: name, width, height, colour.
    static final String[] IMAGES = { "u_zi 30 60 806040", "sunShine1 32 32 FFF0A0", "sunShine2 32 32 FFF0A0",
            "sunShine3 32 32 FFF0A0", "ui_bg1 88 27 806040", "ui_name 60 152 A08050", "ui_bg2 6 30 806040",
            "ui_bg3 6 6 806040", "ui_jiaobiaokuang 35 21 A08050", "ui_xietiaojiao 3 7 806040", "ui_true 16 16 40A040",
            "ui_false 16 16 C04040", "ui_speak1 6 6 806040", "ui_jiao1 6 6 806040", "ui_xuanzekuang 22 22 F0D060",
            "ui_bg4 30 26 806040", "ui_jiantou3 8 13 F0D060", "ui_guaiface 60 60 806060", "ui_wenzi3 84 12 A06040",
            "ui_jiantou1 64 18 A08050", "ui_nu 46 40 C06030", "ui_jiahao 9 9 F0D060",
            "ui_jiantou2 9 9 F0D060", "ui_huakuai 5 7 F0D060", "ui_qianbiao 9 7 F0C020", "battle_bg0 360 360 305030",
            "battle_role_00 60 80 3366CC", "battle_role_01 60 80 CC3366", "battle_role_02 60 80 33AA55",
            "ui_ren_0 40 90 3366CC", "ui_ren_1 40 90 CC3366", "ui_ren_2 40 90 33AA55", "xingyun 146 105 1A2040" };

    // Icons of /ui_icon.png, 12x12 each, top to bottom: potion, spirit, cure, revive, material,
    // key, star, weapon, armour, attack skill, support skill, task.
    static final int[] ICONS = { 0xE04040, 0x4060E0, 0x40C040, 0xE0C040, 0x906030, 0xF0F040, 0xA040E0, 0xA0A0A0,
            0xC0A070, 0xF08020, 0xF080C0, 0xF0F0F0 };

    static void art() throws IOException {
        for (String s : IMAGES) {
            String[] f = s.split(" ");
            int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            box(im.createGraphics(), 0, 0, w, h, Integer.parseInt(f[3], 16));
            png(f[0] + ".png", im);
        }
        BufferedImage icons = new BufferedImage(12, 12 * ICONS.length, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < ICONS.length; k++) box(icons.createGraphics(), 1, k * 12 + 1, 10, 10, ICONS[k]);
        png("ui_icon.png", icons);
        digits("ui_wenzi.png", "0123456789/+-:%", 7, 9, 9);
        digits("ui_58.png", "0123456789/", 5, 7, 7);
        // Tile sheets: 0 ground, 1 wall, 2 ground.
        int[][] tiles = { { 0x4C8C3C, 0x6E6E6E, 0x5A9A48 }, { 0x9C8A5A, 0x3C6E3C, 0xA89868 } };
        for (int t = 0; t < 2; t++) {
            BufferedImage im = new BufferedImage(48, 16, BufferedImage.TYPE_INT_ARGB);
            for (int k = 0; k < 3; k++) box(im.createGraphics(), k * 16, 0, 16, 16, tiles[t][k]);
            png("t" + t + ".png", im);
        }
        // Heroes: animations 0..3 stand and 4..7 walk facing up, down, left, right; 8..11 ride.
        int[] colors = { 0x3366CC, 0xCC3366, 0x33AA55 };
        int[][] walker = new int[12][];
        for (int d = 0; d < 4; d++) {
            walker[d] = a(1 << 10 | 2 * d);
            walker[d + 4] = walker[d + 8] = a(2 << 10 | 2 * d, 2 << 10 | 2 * d + 1);
        }
        for (int t = 0; t < 3; t++) anim("a" + t, 24, 32, 12, 30, sheet(24, 32, 8, colors[t], 2), walker);
        anim("a3", 16, 16, 8, 16, sheet(16, 16, 4, 0xF0F040, 1), a(4 << 10, 4 << 10), a(4 << 10 | 1, 4 << 10 | 1),
                a(4 << 10 | 2, 4 << 10 | 2), a(4 << 10 | 3, 4 << 10 | 3));
        anim("a4", 32, 32, 16, 16, sheet(32, 32, 1, 0x604020, 1), a(1 << 10));
        // The chest's second cell is the open chest, showing its dark inside.
        BufferedImage chest = sheet(24, 24, 2, 0xB08030, 1);
        box(chest.createGraphics(), 30, 6, 12, 8, 0x201008);
        anim("a5", 24, 24, 12, 18, chest, a(1 << 10), a(1 << 10 | 1));
        anim("a6", 24, 32, 12, 30, sheet(24, 32, 8, 0xC08040, 2), walker[4], walker[5], walker[6], walker[7]);
        anim("a_sj", 32, 32, 16, 16, sheet(32, 32, 3, 0x4080C0, 1), a(1 << 10), a(1 << 10 | 1), a(1 << 10 | 2));
        anim("baozha", 32, 40, 16, 36, sheet(32, 40, 5, 0xF0F0F0, 1), a(1 << 10, 1 << 10 | 1, 1 << 10 | 2, 1 << 10 | 3, 1 << 10 | 4));
        // The settings' volume bar (GameUi.drawSettings): the track above, its fill below.
        BufferedImage music = new BufferedImage(40, 16, BufferedImage.TYPE_INT_ARGB);
        box(music.createGraphics(), 0, 0, 40, 8, 0x304030);
        box(music.createGraphics(), 0, 8, 40, 8, 0x60E060);
        png("ui_music.png", music);
        // Star chart (MenuScreen.enterMenu): the figure, the nodes (0 shut, 1 open), the cursor.
        anim("zi", 30, 50, 15, 25, sheet(30, 50, 1, 0xD0B080, 1), a(1 << 10));
        BufferedImage nodes = new BufferedImage(24, 12, BufferedImage.TYPE_INT_ARGB);
        box(nodes.createGraphics(), 1, 1, 10, 10, 0x606070);
        box(nodes.createGraphics(), 13, 1, 10, 10, 0xF0E040);
        anim("xingdian", 12, 12, 6, 6, nodes, a(1 << 10), a(1 << 10 | 1));
        BufferedImage xz = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = xz.createGraphics();
        g.setColor(new Color(0xFF4040));
        g.drawRect(0, 0, 19, 19);
        g.drawRect(1, 1, 17, 17);
        anim("xz", 20, 20, 10, 10, xz, a(1 << 10));
        battleArt(colors, walker);
    }

    // A fighter's battle cells (40x48, feet at 20,46), one per pose: 0 stand, 1 stand lower,
    // 2 hurt, 3 dodge, 4 item raised, 5 weak, 6 down, 7 cast, 8 strike; facing dir (-1 left).
    static BufferedImage fighter(int rgb, int dir, int w, int h) {
        BufferedImage im = new BufferedImage(40 * 9, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        for (int k = 0; k < 9; k++) {
            int x = k * 40 + 20 - w / 2 + (k == 2 ? -3 * dir : k == 3 ? -8 * dir : k == 8 ? 8 * dir : 0);
            int y = 46 - h + (k == 1 ? 1 : k == 5 ? h / 3 : 0);
            if (k == 6) {
                box(g, k * 40 + 20 - h / 2, 46 - w / 2, h, w / 2, rgb);
                continue;
            }
            box(g, x, y, w, 46 - y, k == 2 ? 0xF0F0F0 : rgb);
            box(g, dir > 0 ? x + w - 6 : x + 2, y + 4, 4, 4, 0x202020);
            if (k == 4) box(g, x + w / 2 - 3, y - 8, 6, 6, 0xE04040);
            if (k == 8) box(g, dir > 0 ? x + w : x - 12, y + h / 3, 12, 3, 0xD0D0D0);
            if (k == 7) {
                g.setColor(new Color(0xF0E060));
                g.drawOval(k * 40 + 2, 42 - h, 36, h + 4);
            }
        }
        return im;
    }

    // Battle art: the map enemy /a7; heroes /h0..h2 (animations of Hero.setAction 0..13) and
    // monsters /m0..m3 (Creature.setAction: 0 stand, 1 hurt, 2 dodge, 3 strike, 5 walk); /bf the
    // hit and skill bursts 0..7; /bz the statuses 0 poison, 1 chaos, 2 freeze; /bx the cursor.
    static void battleArt(int[] heroColors, int[][] walker) throws IOException {
        anim("a7", 24, 32, 12, 30, sheet(24, 32, 8, 0xA03030, 2), walker[4], walker[5], walker[6], walker[7]);
        int[] stand = a(3 << 10, 3 << 10 | 1), strike = a(1 << 10, 2 << 10 | 8, 2 << 10 | 8), hurt = a(2 << 10 | 2, 4 << 10 | 3);
        for (int t = 0; t < 3; t++) {
            anim("h" + t, 40, 48, 20, 46, fighter(heroColors[t], -1, 16, 34), stand, stand, hurt, a(3 << 10 | 3),
                    a(4 << 10 | 4), a(3 << 10 | 5), a(1 << 10 | 6), a(2 << 10 | 7, 2 << 10 | 7), stand, strike, stand, stand,
                    stand, strike);
        }
        int[] mc = { 0x806040, 0x705030, 0x404040, 0x802020 };
        for (int m = 0; m < 4; m++) {
            anim("m" + m, 40, 48, 20, 46, fighter(mc[m], 1, m % 2 == 0 ? 28 : 16 + 2 * m, m % 2 == 0 ? 18 : 34 + m), stand,
                    hurt, a(3 << 10 | 3), strike, stand, a(1 << 10 | 1, 1 << 10));
        }
        int[] fx = { 0xF0E040, 0xF04040, 0xF0F0F0, 0xF09030, 0x60F060, 0x60A0F0, 0xF080C0, 0x80F080 };
        BufferedImage im = new BufferedImage(48 * 3, 48 * 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setStroke(new BasicStroke(3));
        int[][] hits = new int[8][];
        for (int k = 0; k < 24; k++) {
            int r = 6 + 7 * (k % 3), cx = k % 3 * 48 + 24, cy = k / 3 * 48 + 24;
            g.setColor(new Color(fx[k / 3]));
            g.drawOval(cx - r, cy - r, 2 * r, 2 * r);
            g.drawLine(cx - r - 4, cy + r + 4, cx + r + 4, cy - r - 4);
            hits[k / 3] = a(2 << 10 | k / 3 * 3, 2 << 10 | k / 3 * 3 + 1, 2 << 10 | k / 3 * 3 + 2);
        }
        anim("bf", 48, 48, 24, 44, im, hits);
        im = new BufferedImage(40 * 6, 48, BufferedImage.TYPE_INT_ARGB);
        g = im.createGraphics();
        g.setColor(new Color(0x80C0FF));
        for (int k = 0; k < 6; k++) {
            for (int b = 0; b < 3 && k < 4; b++) {
                box(g, k * 40 + 7 + b * 10 + k % 2 * 3, 36 - (b + k) % 2 * 5, 6, 6, k < 2 ? 0x40E040 : 0xF0F040);
            }
            if (k > 3) {
                g.drawRect(k * 40 + 8 - k % 2, 6, 24 + 2 * (k % 2), 40);
            }
        }
        anim("bz", 40, 48, 20, 46, im, a(3 << 10, 3 << 10 | 1), a(3 << 10 | 2, 3 << 10 | 3), a(3 << 10 | 4, 3 << 10 | 5));
        im = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        g = im.createGraphics();
        g.setColor(new Color(0xF0D060));
        for (int k = 0; k < 2; k++) {
            g.fillPolygon(new int[] { k * 16 + 2, k * 16 + 14, k * 16 + 8 }, new int[] { 2 + 3 * k, 2 + 3 * k, 14 }, 3);
        }
        anim("bx", 16, 16, 8, 16, im, a(3 << 10, 3 << 10 | 1));
    }

    // Map file /mapN.bin (MapData.load): size, 16 px tiles, background, a tile layer on sheet
    // /tS.png and a collision layer (4 ground, 0 wall); walls round the edge and at x, y, w, h.
    static void map(int id, int sheet, int cols, int rows, int... walls) throws IOException {
        W o = new W().s(cols, rows, 16, 16);
        o.writeInt(0);
        W c = new W().y(3).u("").y(0);
        o.y(2, 2).u("t" + sheet).y(0);
        for (int i = 0; i < cols * rows; i++) {
            int x = i % cols, y = i / cols;
            boolean wall = x == 0 || y == 0 || x == cols - 1 || y == rows - 1;
            for (int k = 0; k < walls.length; k += 4) {
                wall |= x >= walls[k] && y >= walls[k + 1] && x < walls[k] + walls[k + 2] && y < walls[k + 1] + walls[k + 3];
            }
            o.s(wall ? 1 : (x * 7 + y * 3) % 11 == 0 ? 2 : 0);
            c.y(wall ? 0 : 4);
        }
        o.write(c.b());
        o.save("map" + id + ".bin");
    }

    // Sprite.readFrom record: type (tile-set index), frame, layer, flags, position, a box of
    // x, y, w, h used as hit and attack box, then the params.
    static byte[] sprite(int type, int frame, int layer, int flags, int x, int y, int[] box, int... params) throws IOException {
        W o = new W().s(28 + 2 * params.length).y(type, frame, layer);
        o.writeInt(flags);
        return o.y(0).s(x, y).s(box).s(box).s(params).b();
    }

    // The three party members (flag 0x20, drawn), placed on tile col, row, and the "!" marker.
    static byte[][] party(int col, int row, byte[]... more) throws IOException {
        byte[][] all = new byte[4 + more.length][];
        for (int t = 0; t < 3; t++) all[t] = sprite(t, 1, 1, 0x28, col * 16 + 8, row * 16 + 12, a(-8, -12, 15, 14), t);
        all[3] = sprite(3, 0, 1, 0x4000, 0, 0, a(-8, -16, 16, 16));
        System.arraycopy(more, 0, all, 4, more.length);
        return all;
    }

    // A door on tile col, row that moves the hero to scene, tile toCol, toRow, facing frame.
    static byte[] door(int col, int row, int scene, int toCol, int toRow, int frame) throws IOException {
        return sprite(4, 0, 0, 0x8000C, col * 16 + 8, row * 16 + 8, a(-8, -8, 16, 16), scene, toCol * 16 + 8, toRow * 16 + 12, frame);
    }

    // Script entry [size, opcode, operands]; size = 2 * (words after it) + 1.
    static int[] op(int code, int... w) {
        int[] e = new int[w.length + 2];
        e[0] = 2 * w.length + 3;
        e[1] = code;
        System.arraycopy(w, 0, e, 2, w.length);
        return e;
    }

    static int[] ifVar(int v, int value) { return a(0, 2, v, 0, 0, value); }

    // Enter (key built-in 18) while the hero touches sprite s (trigger 4 puts it in slot 2).
    static int[] onEnter(int s) { return a(1, 2, 0, 1, 2, 0, 0, s, 0, 1, 18, 0, 0, 1); }

    static int[] setVar(int v, int value) { return op(1, 2, v, 0, value); }

    static int[] panel(int type, int str) { return op(27, 0, type, 0, str); }

    static int[] music(int track) { return op(40, 0, track, 0, 0); }

    static int[] task(int cat, int level) { return op(81, 0, cat, 0, level); }

    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    // onEnter(s) while variable v holds value.
    static int[] onEnterIf(int s, int v, int value) {
        int[] c = onEnter(s);
        c[1] = 3;
        return cat(c, ifVar(v, value));
    }

    // Opcode 26: the speech msg with the title (the speaker's name) and hero portrait speaker.
    static int[] say(int title, int speaker, int msg) { return op(26, 0, title, 0, 0, 0, speaker, 0, msg); }

    // Opcode 4: the entries yes if cond holds, else the entries no.
    static int[] when(int[] cond, int[][] yes, int[]... no) {
        return op(4, cat(a(0), cond, a(0, yes.length), cat(yes), a(0, no.length), cat(no)));
    }

    // An event script run on trigger t when the condition holds.
    static byte[] event(int t, int[] cond, int[]... entries) throws IOException {
        W o = new W();
        o.s(cond).s(entries.length);
        for (int[] e : entries) o.s(e);
        byte[] body = o.b();
        o = new W().y(1, t).s(body.length);
        o.write(body);
        return o.b();
    }

    // A GameScene.readLevel record: name, map, tile sets 0..7, sprite layers on map layer 0,
    // strings, sprites, no cut-scenes, events.
    static byte[] level(String name, int map, String[] strings, byte[][] sprites, byte[]... events) throws IOException {
        return level(name, map, strings, sprites, new int[0][][], events);
    }

    // The same with cut-scenes (opcode 24): each is its script (short 0 unused, then entries) and
    // its tracks (sprite index, then keys of time, x, y, mask and script flag).
    static byte[] level(String name, int map, String[] strings, byte[][] sprites, int[][][] cuts, byte[]... events) throws IOException {
        W o = new W().u(name).s(map).y(8);
        for (int k = 0; k < 8; k++) o.writeLong(k);
        o.y(2, 0, 0).s(strings.length).u(strings).s(sprites.length);
        for (byte[] b : sprites) o.write(b);
        o.s(cuts.length);
        for (int[][] c : cuts) {
            o.y(c.length - 1);
            for (int k = 1; k < c.length; k++) o.s(2 * c[k].length).s(c[k]);
        }
        for (int[][] c : cuts) o.s(2 * c[0].length).s(c[0]);
        o.s(events.length);
        for (byte[] b : events) o.write(b);
        return o.b();
    }

    static void levels() throws IOException {
        map(1, 0, 30, 25, 6, 8, 10, 1, 20, 3, 1, 12, 10, 16, 3, 3, 15, 20, 8, 1);
        map(2, 1, 40, 24, 8, 4, 1, 10, 16, 8, 1, 11, 24, 1, 1, 10, 30, 6, 6, 1, 12, 18, 10, 1);
        byte[][] l = {
            level("青石村", 1, new String[] { "", "欢迎来到青石村", "神秘女子", "神秘女子：后续剧情就此展开。",
                    "青石村|竹林小径", "青石村告示|锻造需布衣和材料|传送阵通往竹林小径|材料在锻造炉西边|杂货铺可查看背包",
                    "村长", "少侠留步！村东有两只宝箱，其中一只上了锁。你可愿帮老夫去看看？", "愿意帮忙|不感兴趣",
                    "好！这把铜钥匙交给你，上锁的宝箱就靠它了。", "林风", "多谢村长，我这就去。", "也罢。你若改变主意，再来找我。",
                    "带着铜钥匙，去开村东上锁的宝箱吧。" },
                    party(6, 5, door(28, 12, 2, 4, 10, 3),
                    sprite(6, 0, 1, 0x200C, 4 * 16 + 8, 18 * 16 + 12, a(-8, -12, 15, 14), 2),
                    // Sprites 6..11 (cols 20-27, rows 14-22): the smith (Enter: forge, opcode 98), the
                    // teleporter (names in string 4; scene, x, y, frame per destination, -1 keeping the
                    // level's start), the storekeeper (Enter: bag on its material tab, opcode 65), the
                    // notice (Enter: listing of string 5, opcode 99), pickups of 铁矿石 and 灵木.
                    sprite(6, 1, 1, 0xC, 23 * 16 + 8, 15 * 16 + 12, a(-8, -12, 15, 14)),
                    sprite(4, 0, 0, 0x20000C, 26 * 16 + 8, 15 * 16 + 8, a(-8, -8, 16, 16), 4, 1, -1, -1, -1, 2, -1, -1, -1),
                    sprite(6, 1, 1, 0xC, 23 * 16 + 8, 18 * 16 + 12, a(-8, -12, 15, 14)),
                    sprite(6, 1, 1, 0xC, 26 * 16 + 8, 18 * 16 + 12, a(-8, -12, 15, 14)),
                    sprite(5, 0, 1, 0x2000C, 21 * 16 + 8, 16 * 16 + 12, a(-8, -12, 16, 16), 3, 5),
                    sprite(5, 0, 1, 0x2000C, 21 * 16 + 8, 22 * 16 + 12, a(-8, -12, 16, 16), 3, 6),
                    // Sprites 12..14 (cols 8-18, rows 3-11): the village elder (a standing wanderer, so
                    // the marker shows), a chest of 100 gold, 星蕴 and 铁剑, and a chest of 还魂丹, 200
                    // gold and 皮甲 locked by key 1 (item 10, 铜钥匙).
                    sprite(6, 1, 1, 0x40000C, 10 * 16 + 8, 4 * 16 + 12, a(-8, -12, 15, 14), 0, 0, 0, 0, 0),
                    sprite(5, 0, 1, 0x100C, 13 * 16 + 8, 4 * 16 + 12, a(-8, -12, 16, 16), 1, 100, 3, 47, 2, 3, 0, 0, 0, 0),
                    sprite(5, 0, 1, 0x100C, 17 * 16 + 8, 10 * 16 + 12, a(-8, -12, 16, 16), 3, 3, 1, 200, 2, 7, 0, 0, 1, 1)),
                    event(0, ALWAYS, setVar(1, 1)), event(1, ifVar(2, 0), setVar(2, 1), panel(20, 1), op(68, 0, 1), op(68, 0, 2)),
                    // Enter while touching sprite 5 (slot 2, key built-in 18) offers the story unlock (opcode
                    // 42, product 0) into variable 42; once it is 1 the story goes on.
                    event(4, a(1, 2, 0, 1, 2, 0, 0, 5, 0, 1, 18, 0, 0, 1), op(42, 2, 42, 0, 0, 0, 0)),
                    event(4, a(1, 3, 0, 1, 2, 0, 0, 5, 0, 1, 18, 0, 0, 1, 0, 2, 42, 0, 0, 1), panel(-1, 3)),
                    event(4, onEnter(6), op(98)), event(4, onEnter(8), op(65, 0, 4)), event(4, onEnter(9), op(99, 0, 0, 0, 5)),
                    // Enter at the elder: once variable 11 is 1 he only gives the hint (opcode 67, kept
                    // for the 7 key); before, he asks (choice into variable 10), and the first answer
                    // brings the key and sets variable 11. The hint comes first, so that the offer
                    // setting 11 does not run it in the same frame.
                    event(4, onEnterIf(12, 11, 1), op(67, 0, 13, 0, 0)),
                    event(4, onEnterIf(12, 11, 0), say(6, -1, 7), op(37, 2, 10, 0, 0, 0, 0, 0, 0, 0, 8),
                            when(ifVar(10, 0), g(say(6, -1, 9), op(60, 0, 1, 0, 10, 0, 1), setVar(11, 1), say(10, 0, 11)), say(6, -1, 12)))),
            level("竹林小径", 2, new String[] { "", "山贼头目：此路是我开，留下买路钱！", "山贼头目：好汉饶命，小的这就走！", "神秘剑客",
                    "前方竹林有山贼出没，少侠千万小心！", "车夫：坐我的车回青石村吗？" },
                    // Sprite 5 patrols and fights team 2 on contact; sprite 6, the bandit chief, fights
                    // team 3 (opcode 63, no escape) on Enter until variable 50 holds the victory (1).
                    party(4, 10, door(1, 10, 1, 26, 12, 2), sprite(7, 1, 1, 0x80C, 13 * 16 + 8, 10 * 16 + 12, a(-8, -12, 15, 14),
                            0, 2, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0), sprite(7, 1, 1, 0xC, 14 * 16 + 8, 16 * 16 + 12, a(-16, -24, 32, 36)),
                            // Sprites 7 and 8 (cols 2-11): a swordsman who meets the party in the cut-scene
                            // and leaves, and the carter (a standing wanderer) who drives back to 青石村.
                            sprite(6, 1, 1, 0xC, 6 * 16 + 8, 4 * 16 + 12, a(-8, -12, 15, 14)),
                            sprite(6, 1, 1, 0x40000C, 3 * 16 + 8, 6 * 16 + 12, a(-8, -12, 15, 14), 0, 0, 0, 0, 0)),
                    // Cut-scene 0: the swordsman walks down to the party (tick 10: his warning), the
                    // screen shakes (tick 11), and he walks up and out of play (tick 24).
                    new int[][][] { { cat(a(0), say(3, -1, 4), op(33, 0, 6)),
                            a(7, 0, 0, 0, 1, -1, 10, 104, 172, 2, 0, 11, 104, 172, 0, 0, 24, 104, 60, 0x4000, -1) } },
                    event(1, ALWAYS, music(1)), event(1, ifVar(3, 0), setVar(3, 1), task(8, 1)), event(0, ifVar(50, 1), op(21, 0, 6)),
                    event(4, a(1, 3, 0, 1, 2, 0, 0, 6, 0, 1, 18, 0, 0, 1, 0, 2, 50, 1, 0, 1),
                            op(63, 0, 50, 0, 3, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                            op(4, 0, 0, 2, 50, 0, 0, 1, 0, 1, 7, 21, 0, 6, 0, 0)),
                    // The first arrival plays it (variable 12); later arrivals find him gone. Sparkles
                    // (effect bit 4) always float here. Enter at the carter asks; yes warps the party
                    // to 青石村 beside the elder (opcode 25: scene 1, x 136, y 92, facing down).
                    event(0, ifVar(12, 1), op(21, 0, 7)), event(1, ALWAYS, op(34, 0, 4)),
                    event(1, ifVar(12, 0), op(24, 0, 1, 0, 0), setVar(12, 1)),
                    event(4, onEnter(8), op(38, 2, 13, 0, 5), when(ifVar(13, 1), g(op(25, 0, 1, 0, 136, 0, 92, 0, 1))))) };
        W o = new W().s(l.length);
        for (int k = 0, at = 0; k < l.length; at += l[k++].length) o.writeInt(at);
        for (byte[] b : l) o.write(b);
        o.save("s0");
    }

    // A short looping tune: instrument, then notes of one beat each.
    static byte[] tune(int program, int... notes) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        for (int k = 0; k < notes.length; k++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[k], 80), k * 4));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[k], 0), k * 4 + 3));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, b);
        return b.toByteArray();
    }

    // /s.bin (GameUtils.playMusic): count, offsets from the data start, tracks; the last entry
    // only marks the end.
    static void music() throws Exception {
        byte[][] t = { tune(0, 60, 64, 67, 72, 67, 64, 60, 62), tune(73, 69, 72, 76, 74, 72, 69, 67, 69) };
        W o = new W();
        o.writeInt(t.length + 1);
        o.writeInt(0);
        o.writeInt(t[0].length);
        o.writeInt(t[0].length + t[1].length);
        o.write(t[0]);
        o.write(t[1]);
        o.save("s.bin");
    }
}
