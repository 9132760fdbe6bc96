/*
 * Handles the newbie command. With no arguments it tells the sender how long their PvP protection
 * lasts. With give or remove it lets a holder of newbie.admin grant or strip an online player's
 * protection through the shared ProtectionManager. The checks run in a fixed order, and each
 * failure replies and stops, so a refused command changes nothing. Tab completion gives admins
 * subcommands for the first word and online player names for the second.
 */
package com.example.newbieguard.commands;

import com.example.newbieguard.managers.ProtectionManager;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class NewbieCommand implements CommandExecutor, TabCompleter {

    private static final String ADMIN_PERMISSION = "newbie.admin";
    private static final List<String> SUBCOMMANDS = List.of("give", "remove");

    private final ProtectionManager manager;

    public NewbieCommand(ProtectionManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The bare form reports the sender's own timer, so it needs a Player; the console or any
        // other sender gets the usage line instead.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                return reply(sender, "Usage: /" + label + " <give|remove> <player> [minutes]");
            }
            // A null result from remainingDisplay means no active protection, and that picks the
            // not-protected reply.
            String remaining = manager.remainingDisplay(player);
            return reply(sender, remaining == null
                    ? "You are not protected from PvP."
                    : "Your PvP protection ends in " + remaining + ".");
        }

        // Locale.ROOT makes GIVE or Give match whatever the server's default locale is; the error
        // below still echoes the word exactly as typed.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (!SUBCOMMANDS.contains(sub)) {
            return reply(sender, "Unknown subcommand: " + args[0] + ". Use give or remove.");
        }
        // The subcommand is checked before the permission, so a non-admin typing an unknown word
        // gets the subcommand error, not the permission one.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return reply(sender, "You do not have permission to do that.");
        }
        if (args.length < 2) {
            return reply(sender, "Usage: /" + label + " " + sub + " <player>" + (sub.equals("give") ? " [minutes]" : ""));
        }
        // Only the full name of a player who is online now is accepted; there is no prefix
        // matching.
        Player target = sender.getServer().getPlayerExact(args[1]);
        if (target == null) {
            return reply(sender, "No online player named " + args[1] + ".");
        }

        if (sub.equals("remove")) {
            manager.removeProtectionSafe(target, "protection-removed-admin");
            return reply(sender, "Removed " + target.getName() + "'s PvP protection.");
        }

        // With no minutes argument the configured default is used unchecked; only a typed value
        // must pass the positive test.
        long minutes = manager.defaultMinutes();
        if (args.length > 2) {
            // A non-number or a value too large for a long becomes 0, so it joins the same
            // rejection as a negative one: "abc" and "-2" are both refused, while "7" grants 7
            // minutes.
            try {
                minutes = Long.parseLong(args[2]);
            } catch (NumberFormatException e) {
                minutes = 0;
            }
            if (minutes <= 0) {
                return reply(sender, "Minutes must be a positive whole number.");
            }
        }
        manager.grantProtectionSafe(target, minutes);
        return reply(sender, "Gave " + target.getName() + " PvP protection for " + minutes + " minutes.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins get no suggestions, and neither does a third argument such as minutes.
        if (!sender.hasPermission(ADMIN_PERMISSION) || args.length > 2) {
            return List.of();
        }
        // Matching is a case-insensitive prefix test on the last word: for "give B" the typed text
        // is "b", so Bob is offered.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = args.length == 1
                ? SUBCOMMANDS
                : sender.getServer().getOnlinePlayers().stream().map(Player::getName).toList();
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
    }

    /**
     * Returning true on every path stops Bukkit from adding the command's own usage text after the
     * reply already sent.
     */
    private static boolean reply(CommandSender sender, String text) {
        sender.sendMessage(Component.text(text));
        return true;
    }
}
