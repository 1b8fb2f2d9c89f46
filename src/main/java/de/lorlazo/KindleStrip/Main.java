/*
 * Command-line entry point that strips the file at the first argument into the second, exiting
 * with status 1 on a wrong argument count or any failure.
 */
package de.lorlazo.KindleStrip;

import java.io.File;
import java.io.IOException;

public class Main {

	public static void main(String[] args) {
		if(args.length != 2)
			System.exit(1);
		String in = args[0];
		String out = args[1];
		try {
			File mobi = new File(in);
			File stripped = new File(out);
			Tools.stripSRCS(mobi, stripped);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (InvalidMobiFileException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

}
