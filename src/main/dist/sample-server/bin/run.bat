@echo start
