import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing form (the SMS billing service can't be had here). It shows the
 * offer and lets the player send or go back; either way it hands the answer of its CodeSender
 * (unpaid) to the screen through completeSms and shows the game canvas again.
 */
public class PromptScreen extends Form implements CommandListener {
    public CodeSender codeSender;
    private final MIDlet midlet;
    private final Displayable previous;
    private final String code;
    final Command send = new Command("发送", Command.OK, 1);
    private final Command back = new Command("返回", Command.BACK, 1);

    public PromptScreen(MIDlet midlet, Displayable previous, String serviceId, String price, String code, String reference,
            int icon, String title, String text, String phone) {
        super(title);
        this.midlet = midlet;
        this.previous = previous;
        this.code = code;
        append(text);
        append(price + "分 " + phone);
        addCommand(send);
        addCommand(back);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        boolean paid = c == send && codeSender.send(code);
        Display.getDisplay(midlet).setCurrent(previous);
        KartCanvas.getInstance().gameState.completeSms(paid);
    }
}
