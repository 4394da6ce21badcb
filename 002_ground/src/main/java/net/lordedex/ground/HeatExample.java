package net.lordedex.ground;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;

import net.minecraft.world.level.levelgen.RandomState;
import net.lordedex.ground.war.Heat;

/**
 * Reads a heat config from a JSON file, wires it to a world seed and prints the heat at a few
 * points. Usage: {@code HeatExample [config.json] [seed]}.
 */
public final class HeatExample
{
	private HeatExample()
	{
	}

	public static void main(String[] args) throws IOException
	{
		Path file = Path.of(args.length > 0 ? args[0] : "example/heat.json");
		// A seed that is not a number throws NumberFormatException.
		long seed = args.length > 1 ? Long.parseLong(args[1]) : 1L;

		DataResult<HeatConfig> read;
		try (Reader in = Files.newBufferedReader(file))
		{
			read = HeatConfig.CODEC.parse(JsonParser.parseReader(in));
		}
		// Bad bands come back as the decode error their validation gives, not as a throw.
		if (read.error().isPresent())
		{
			System.err.println(file + ": " + read.error().get());
			System.exit(1);
		}

		// This is reached only when decoding gave no error, so getOrThrow has a result.
		Heat heat = read.getOrThrow().wired(new RandomState(seed)).heat();
		for (double x : new double[] { 0, 200, 230, 400, 600, 905, 1200, 2500 })
			System.out.printf("heat at x=%6.0f z=0: %.3f%n", x, heat.at(x, 0));
		System.out.println("may be warm in 700..850: " + heat.mayBeWarm(700, 850));
	}
}
