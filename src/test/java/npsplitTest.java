/*
 * Builds a synthetic 4MB dump, runs the npsplit sketch on it inside a temporary folder and checks
 * the files it leaves there. Each test goes through split, which launches the sketch, waits for
 * its file dialog, then passes the dump to fileSelected and waits for frames.
 */
import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

public class npsplitTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  // A 4MB dump whose bytes differ with their offset, with three directory entries
  byte[] dump(boolean menu){
    byte[] np = new byte[0x400000];
    for(int i=0; i<np.length; i++){
      // Since 251 is prime, the cycle never lines up with power-of-two offsets, so output copied
      // from a wrong offset fails the byte comparison.
      np[i] = (byte)(i%251);
    }
    if(menu){
      put(np, 0x7FC0, "MENU PROGRAM");
    }
    // The three entries lie 0x2000 apart from 0x60000, each ending in the game code used as an
    // output file name.
    put(np, 0x60000, "\0\0\0\4\0\0\0SHVC-MENU-  ");
    put(np, 0x62000, "\1\1\0\10\0\0\0SHVC-ALOJ-  ");
    put(np, 0x64000, "\2\3\0\20\0\0\0SHVC-AHIJ-  ");
    np[0x66000] = (byte)0xFF;
    put(np, 0x80000+0x7FC0, "LOROM GAME           ");
    put(np, 0x180000+0xFFC0, "HIROM GAME           ");
    np[0x180000+0xFFD5] = 0x31;
    return np;
  }

  void put(byte[] np, int at, String s){
    for(int i=0; i<s.length(); i++){
      np[at+i] = (byte)s.charAt(i);
    }
  }

  // Starts the sketch in the temporary folder, hands it the dump as the dialog does and waits for draw()
  npsplit split(byte[] np) throws Exception {
    File file = folder.newFile("dump.bin");
    Files.write(file.toPath(), np);
    npsplit sketch = new npsplit();
    PApplet.runSketch(new String[] { "--sketch-path=" + folder.getRoot(), "npsplit" }, sketch);
    Window dialog = null;
    // Polls every 50 ms; the dialog is disposed only once both it is found and the NP check
    // passes.
    while(dialog == null || sketch.NP[0x3FFFFE] != 0x66){
      Thread.sleep(50);
      for(Window w : Window.getWindows()){
        if(w.isShowing() && w instanceof Dialog && ((Dialog)w).getTitle().equals("Select 4MB NP dump:")){
          dialog = w;
        }
      }
    }
    dialog.dispose();
    sketch.fileSelected(file);
    while(sketch.frameCount < 2){
      Thread.sleep(50);
    }
    return sketch;
  }

  @Test(timeout = 60000)
  public void splitsEachGame() throws Exception {
    byte[] np = dump(true);
    npsplit sketch = split(np);
    assertEquals(3, sketch.numGames);
    assertEquals("LOROM GAME", new String(sketch.romName[1]).trim());
    assertEquals("HIROM GAME", new String(sketch.romName[2]).trim());
    String[] codes = { "SHVC-MENU", "SHVC-ALOJ", "SHVC-AHIJ" };
    // Each game spans from its start to the next one, so SHVC-ALOJ.bin must equal the 1MB from
    // 0x80000 up to 0x180000.
    int[] starts = { 0, 0x80000, 0x180000, 0x380000 };
    for(int i=0; i<3; i++){
      byte[] out = Files.readAllBytes(new File(folder.getRoot(), codes[i]+".bin").toPath());
      assertArrayEquals(Arrays.copyOfRange(np, starts[i], starts[i+1]), out);
    }
  }

  @Test(timeout = 60000)
  public void writesNothingWithoutMenu() throws Exception {
    npsplit sketch = split(dump(false));
    assertFalse(sketch.npMenu);
    // The dump must be the only file, so no game file was written.
    assertArrayEquals(new String[] { "dump.bin" }, folder.getRoot().list());
  }
}
