/*
 * Splits a multi-game cartridge dump into separate ROM files inside a Processing window. setup
 * opens a file chooser and stops looping, and fileSelected swaps in the loaded dump. draw waits
 * for that swap, checks the menu header, then reads each directory entry and writes out that
 * game's bytes.
 */
import java.io.File;

import processing.core.PApplet;

public class npsplit extends PApplet {
  byte[] NP = new byte[0x3FFFFF];
  // Title expected in the menu cartridge header
  byte[] menuString = {
    77, 69, 78, 85, 32, 
    80, 82, 79, 71, 82, 
    65, 77
  };
  boolean npMenu = true;
  /**
   * Counts directory entries and doubles as the index the next entry must carry; the per-game
   * arrays hold eight games.
   */
  byte numGames = 0;
  char[][] romName = new char[8][21];
  int[] romAddress = new int[8];
  int[] romSize =    new int[8];
  char[][] romCode = new char[8][12];
  boolean[] hirom =  new boolean[8];
  
  public void setup(){
    background(0);
    // Marker byte that stays set until a dump replaces the buffer
    NP[0x3FFFFE] = 0x66;
    text("Nintendo Power Splitter V1",20,20);
    selectInput("Select 4MB NP dump:", "fileSelected");
    // With looping stopped, draw runs once, so all splitting happens in that single call.
    noLoop();
  }
  
  public void fileSelected(File selection) {
    if (selection != null) {
      // If the dialog is cancelled, the marker byte stays set and draw keeps waiting.
      NP = loadBytes(selection);
    }
  }
  
  public void draw(){
    // Wait until the selected dump has been loaded
    while(NP[0x3FFFFE] == 0x66){
      delay(200);
    }
    for(int i=0; i<12; i++){
      if(menuString[i] != NP[0x7FC0+i]){
        npMenu = false;
      }
    }
    
    if(npMenu){
      // Directory entries are 0x2000 apart and numbered consecutively
      for(int i=0x60000; i<0x6E000; i+=0x2000){
        // An entry counts only when its first byte equals the running count; for indexes 0, 1, 2,
        // 5 the total is 3.
        if(NP[i] == numGames){
          numGames++;
        }
      }
      text("Number of games: "+numGames,20,60);
  
      for(int i=0; i<numGames; i++){
        // Byte 1 gives the start in 0x80000 steps and byte 3 the size in 0x20000 steps; values 2
        // and 4 give address 0x100000 and 512KB.
        romAddress[i] = NP[0x60000+((i*0x2000)+1)]*0x80000;
        romSize[i] = NP[0x60000+((i*0x2000)+3)]*0x20000;
        for(int j=0; j<12; j++){
          romCode[i][j] = PApplet.parseChar(NP[0x60000+((i*0x2000)+7+j)]);
        }
        // Map mode byte of a HiROM header
        if(NP[romAddress[i]+0xFFD5] == 0x31){
          hirom[i] = true;
        }
        else{
          hirom[i] = false;
        }
        for(int j=0; j<21; j++){
          if(hirom[i]){
            romName[i][j] = PApplet.parseChar(NP[romAddress[i]+0xFFC0+j]);
          }
          else{
            romName[i][j] = PApplet.parseChar(NP[romAddress[i]+0x7FC0+j]);
          }
        }
        String nameStr = new String(romName[i]);
        String codeStr = new String(romCode[i]);
        nameStr = nameStr.trim();
        // Trimming, dropping one trailing dash, then trimming again removes padding on both sides
        // of that dash.
        nameStr = nameStr.replaceAll("-$","");
        nameStr = nameStr.trim();
        codeStr = codeStr.trim();
        codeStr = codeStr.replaceAll("-$","");
        codeStr = codeStr.trim();
        text("Game"+i+": "+nameStr+" "+codeStr+" Addr: 0x"+hex(romAddress[i])+" Size: "+romSize[i]/1024+"KB",20,80+(i*20));
      }
  
      for(int i=0; i<numGames; i++){
        byte[] OUT = new byte[romSize[i]];
        String fileName = new String(romCode[i]);
        fileName = fileName.trim();
        fileName = fileName.replaceAll("-$","");
        fileName = fileName.trim();
        for(int j=0; j<romSize[i]; j++){
          OUT[j] = NP[romAddress[i]+j];
        }
        saveBytes(fileName+".bin", OUT);
      }     
    }
    else{
      text("NP menu not found.",20,60);
    }
  }
  
  public void settings(){
    size(500,300);
  }
  
  public static void main(String[] passedArgs) {
    // Launches the sketch by class name, appending any command-line arguments.
    String[] appletArgs = new String[] { "npsplit" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }  
}
