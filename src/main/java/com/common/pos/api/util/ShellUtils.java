/*
 * Runs one command in a fresh sh or su process by writing it to the shell's standard input, then
 * collects standard output into a CommandResult.
 */
package com.common.pos.api.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ShellUtils {

	public static class CommandResult {
		// 标准输出，去掉换行；shell 启动失败时为 null
		public String successMsg;
	}

	//在 shell 中执行命令，isRoot 为 true 时用 su
	public static CommandResult execCommand(String command, boolean isRoot) {
		CommandResult result = new CommandResult();
		try {
			Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			OutputStream os = process.getOutputStream();
			// The trailing exit, and closing the stream, end the shell, so readLine below reaches
			// end of stream instead of blocking.
			os.write((command + "\nexit\n").getBytes());
			os.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder out = new StringBuilder();
			for (String line; (line = reader.readLine()) != null;) {
				out.append(line);
			}
			// Waiting only after output is drained keeps the child from stalling on a full pipe;
			// standard error is never read.
			process.waitFor();
			result.successMsg = out.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
