/**
 * The nine characters' profiles and the tips shown while a hand loads. All names are fictional.
 */
public final class StringTables
{
    /**
     * Ids 0 to 8, in the order of sprites 11 to 19. Fields: [0] name and the money label, [1] the
     * starting money (for id 0 also its price in coins), [2] to [6] text lines each opening with
     * '|', the last one the skill, [7] the skill's effect 1 to 6 (0: none), [8] the unlock note.
     */
    static String[][] characterProfiles = {
        {
            "\u59D3\u540D:\u5C0F\u4ED9|\u8EAB\u5BB6:",
            "10",
            "|\u5E74\u9F84:22",
            "|\u6027\u683C:\u5F00\u6717",
            "|\u7231\u597D:\u6253\u724C",
            "|\u521D\u5165\u724C\u575B\u7684\u65B0\u4EBA, \u51ED\u4E00\u80A1\u95EF\u52B2\u56DB\u5904\u6311\u6218\u3002",
            "|\u7279\u6280:\u65E0",
            "0",
            "\u521D\u59CB\u89D2\u8272"
        },
        {
            "\u59D3\u540D:\u8C22\u4E09\u5A18|\u8EAB\u5BB6:",
            "30",
            "|\u5E74\u9F84:28",
            "|\u6027\u683C:\u6CFC\u8FA3",
            "|\u7231\u597D:\u559D\u8336",
            "|\u8336\u9986\u8001\u677F\u5A18, \u724C\u684C\u4E0A\u4ECE\u4E0D\u5403\u4E8F\u3002",
            "|\u7279\u6280:\u987A\u624B\u7275\u7F8A, \u62BD\u8D70\u5BF9\u624B\u4E00\u5F20\u6700\u5927\u7684\u724C\u3002",
            "5",
            "\u6253\u8D25\u5C0F\u4ED9\u540E\u5F00\u542F"
        },
        {
            "\u59D3\u540D:\u674E\u5360\u9F99|\u8EAB\u5BB6:",
            "50",
            "|\u5E74\u9F84:35",
            "|\u6027\u683C:\u8C6A\u723D",
            "|\u7231\u597D:\u4E0B\u68CB",
            "|\u9000\u4F11\u7684\u8C61\u68CB\u51A0\u519B, \u51FA\u724C\u5982\u6392\u5175\u5E03\u9635\u3002",
            "|\u7279\u6280:\u52A0\u500D, \u672C\u5C40\u500D\u6570\u7FFB\u500D\u3002",
            "1",
            "\u6253\u8D25\u8C22\u4E09\u5A18\u540E\u5F00\u542F"
        },
        {
            "\u59D3\u540D:\u8D75\u91D1\u94C3|\u8EAB\u5BB6:",
            "80",
            "|\u5E74\u9F84:24",
            "|\u6027\u683C:\u673A\u7075",
            "|\u7231\u597D:\u5531\u6B4C",
            "|\u9152\u5427\u6B4C\u624B, \u8BB0\u724C\u672C\u9886\u4E00\u6D41\u3002",
            "|\u7279\u6280:\u900F\u89C6, \u770B\u7A7F\u4E00\u4F4D\u5BF9\u624B\u7684\u624B\u724C\u3002",
            "2",
            "\u6253\u8D25\u674E\u5360\u9F99\u540E\u5F00\u542F"
        },
        {
            "\u59D3\u540D:\u6797\u96E8\u6F84|\u8EAB\u5BB6:",
            "120",
            "|\u5E74\u9F84:30",
            "|\u6027\u683C:\u51B7\u9759",
            "|\u7231\u597D:\u8BFB\u4E66",
            "|\u6570\u5B66\u8001\u5E08, \u6BCF\u4E00\u6B65\u90FD\u7B97\u5F97\u6E05\u6E05\u695A\u695A\u3002",
            "|\u7279\u6280:\u5077\u6881\u6362\u67F1, \u7528\u4E00\u5F20\u724C\u6362\u5BF9\u624B\u6700\u5927\u7684\u724C\u3002",
            "3",
            "\u6253\u8D25\u8D75\u91D1\u94C3\u540E\u5F00\u542F"
        },
        {
            "\u59D3\u540D:\u5468\u767E\u80DC|\u8EAB\u5BB6:",
            "160",
            "|\u5E74\u9F84:45",
            "|\u6027\u683C:\u6C89\u7A33",
            "|\u7231\u597D:\u9493\u9C7C",
            "|\u6E14\u6751\u8001\u8239\u957F, \u53F7\u79F0\u767E\u6218\u767E\u80DC\u3002",
            "|\u7279\u6280:\u5F03\u724C, \u6254\u6389\u81EA\u5DF1\u4E00\u5F20\u724C\u3002",
            "4",
            "\u6253\u8D25\u6797\u96E8\u6F84\u540E\u5F00\u542F"
        },
        {
            "\u59D3\u540D:\u751C\u5FC3\u59B9\u59B9|\u8EAB\u5BB6:",
            "200",
            "|\u5E74\u9F84:19",
            "|\u6027\u683C:\u6D3B\u6CFC",
            "|\u7231\u597D:\u8DF3\u821E",
            "|\u5927\u5B66\u751F, \u770B\u4F3C\u5929\u771F\u5176\u5B9E\u7CBE\u660E\u3002",
            "|\u7279\u6280:\u62A4\u8EAB, \u672C\u5C40\u8F93\u4E86\u4E0D\u6389\u94B1\u3002",
            "6",
            "\u6253\u8D25\u5468\u767E\u80DC\u540E\u5F00\u542F"
        },
        {
            "\u59D3\u540D:\u9646\u4E91|\u8EAB\u5BB6:",
            "300",
            "|\u5E74\u9F84:33",
            "|\u6027\u683C:\u50B2\u6C14",
            "|\u7231\u597D:\u9A91\u9A6C",
            "|\u5546\u754C\u65B0\u8D35, \u51FA\u624B\u4ECE\u4E0D\u72B9\u8C6B\u3002",
            "|\u7279\u6280:\u987A\u624B\u7275\u7F8A, \u62BD\u8D70\u5BF9\u624B\u4E00\u5F20\u6700\u5927\u7684\u724C\u3002",
            "5",
            "\u6253\u8D25\u751C\u5FC3\u59B9\u59B9\u540E\u5F00\u542F"
        },
        {
            "\u59D3\u540D:\u987E\u8FDC|\u8EAB\u5BB6:",
            "500",
            "|\u5E74\u9F84:50",
            "|\u6027\u683C:\u795E\u79D8",
            "|\u7231\u597D:\u65C5\u884C",
            "|\u4F20\u8BF4\u4E2D\u7684\u724C\u738B, \u5F88\u5C11\u6709\u4EBA\u89C1\u8FC7\u4ED6\u8F93\u3002",
            "|\u7279\u6280:\u900F\u89C6, \u770B\u7A7F\u4E00\u4F4D\u5BF9\u624B\u7684\u624B\u724C\u3002",
            "2",
            "\u6253\u8D25\u9646\u4E91\u540E\u5F00\u542F"
        }
    };

    /**
     * Six tips at indexes 0 to 5. Unlike the profile fields, none of them holds an ASCII '|' or
     * ':' separator, so each entry is one whole line of text that needs no substring splitting
     * before it is drawn.
     */
    static String[] tipMessages = {
        "\u63090\u952E\u53EF\u4EE5\u667A\u80FD\u63D0\u793A\u51FA\u724C\u3002",
        "\u6309#\u952E\u6253\u5F00\u9053\u5177, \u7528\u91D1\u5E01\u8D2D\u4E70\u3002",
        "\u6309*\u952E\u4F7F\u7528\u89D2\u8272\u7684\u7279\u6280, \u6BCF\u5C40\u4E00\u6B21\u3002",
        "\u70B8\u5F39\u548C\u706B\u7BAD\u4F1A\u8BA9\u672C\u5C40\u500D\u6570\u7FFB\u500D\u3002",
        "\u5BF9\u624B\u53EA\u5269\u4E24\u5F20\u724C\u65F6\u4F1A\u4EAE\u8D77\u8B66\u62A5\u3002",
        "\u53EB\u5206\u8D8A\u9AD8, \u8F93\u8D62\u8D8A\u5927\u3002"
    };
}
